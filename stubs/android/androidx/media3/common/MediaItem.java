// Stand-in for androidx.media3:media3-common's MediaItem (Google's Maven repository is
// unreachable here). Only what the app calls: MediaItem.fromUri(Uri).
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    /** The URI as a string, so a test can tell which stream the player was given. */
    public final String mediaId;
    final Uri uri;

    private MediaItem(Uri uri) {
        this.uri = uri;
        this.mediaId = String.valueOf(uri);
    }

    public static MediaItem fromUri(Uri uri) {
        return new MediaItem(uri);
    }

    @Override
    public String toString() {
        return "MediaItem(" + mediaId + ")";
    }
}
