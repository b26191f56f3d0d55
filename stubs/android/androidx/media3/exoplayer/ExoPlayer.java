// Stand-in for androidx.media3:media3-exoplayer's ExoPlayer (Google's Maven repository is
// unreachable here). Builder(context).build() gives a plain in-memory player: it records the
// media item, position, duration, volume and play state and tells listeners of state changes;
// it decodes nothing. The *ForTest members are not media3 API: a test calls them where a real
// player would learn the duration, advance the position or fail.
package androidx.media3.exoplayer;

import android.content.Context;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import java.util.ArrayList;
import java.util.List;

public interface ExoPlayer extends Player {

    /** Not media3 API: the duration a real player would read from the stream. */
    void setDurationForTest(long durationMs);

    /** Not media3 API: the position a real player would reach by playing. */
    void setPositionForTest(long positionMs);

    /** Not media3 API: tells listeners of the error and goes idle, as a real player would. */
    void failForTest(PlaybackException error);

    MediaItem getCurrentMediaItem();

    final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public ExoPlayer build() {
            return new InMemoryPlayer();
        }
    }

    /** The plain player behind Builder.build(). */
    final class InMemoryPlayer implements ExoPlayer {
        /** media3's C.TIME_UNSET: the duration before it is known. */
        static final long TIME_UNSET = Long.MIN_VALUE + 1;
        static final long SEEK_FORWARD_MS = 15000;
        static final long SEEK_BACK_MS = 5000;

        private final List<Listener> listeners = new ArrayList<>();
        private MediaItem mediaItem;
        private long positionMs;
        private long durationMs = TIME_UNSET;
        private float volume = 1f;
        private boolean playWhenReady;
        private int state = STATE_IDLE;
        private boolean released;

        private InMemoryPlayer() {}

        @Override public long getCurrentPosition() { return positionMs; }
        @Override public long getDuration() { return durationMs; }
        @Override public MediaItem getCurrentMediaItem() { return mediaItem; }
        @Override public int getPlaybackState() { return state; }
        @Override public float getVolume() { return volume; }
        @Override public void setVolume(float v) { volume = Math.max(0f, Math.min(1f, v)); }
        @Override public boolean isPlaying() { return playWhenReady && state == STATE_READY; }

        @Override public void addListener(Listener listener) {
            if (listener != null && !listeners.contains(listener)) listeners.add(listener);
        }

        /** A prepared player stays prepared and takes the new item at once, as media3 does. */
        @Override public void setMediaItem(MediaItem item) {
            mediaItem = item;
            positionMs = 0;
            durationMs = TIME_UNSET;
        }

        @Override public void prepare() {
            if (released || mediaItem == null) return;
            boolean was = isPlaying();
            setState(STATE_READY, was);
        }

        @Override public void play() { setPlayWhenReady(true); }
        @Override public void pause() { setPlayWhenReady(false); }

        @Override public void seekTo(long ms) {
            long p = Math.max(0, ms);
            if (durationMs > 0) p = Math.min(p, durationMs);
            positionMs = p;
        }

        @Override public void seekForward() { seekTo(positionMs + SEEK_FORWARD_MS); }
        @Override public void seekBack() { seekTo(positionMs - SEEK_BACK_MS); }

        /** Goes idle for good; like media3, it tells no listener after release. */
        @Override public void release() {
            listeners.clear();
            released = true;
            playWhenReady = false;
            state = STATE_IDLE;
        }

        @Override public void setDurationForTest(long ms) {
            durationMs = ms;
            if (ms > 0 && positionMs > ms) positionMs = ms;
        }

        @Override public void setPositionForTest(long ms) { seekTo(ms); }

        @Override public void failForTest(PlaybackException error) {
            boolean was = isPlaying();
            for (Listener l : new ArrayList<>(listeners)) l.onPlayerError(error);
            setState(STATE_IDLE, was);
        }

        private void setPlayWhenReady(boolean value) {
            boolean was = isPlaying();
            playWhenReady = value;
            notifyPlaying(was);
        }

        private void setState(int newState, boolean wasPlaying) {
            if (state != newState) {
                state = newState;
                for (Listener l : new ArrayList<>(listeners)) l.onPlaybackStateChanged(newState);
            }
            notifyPlaying(wasPlaying);
        }

        private void notifyPlaying(boolean wasPlaying) {
            boolean now = isPlaying();
            if (now != wasPlaying) {
                for (Listener l : new ArrayList<>(listeners)) l.onIsPlayingChanged(now);
            }
        }
    }
}
