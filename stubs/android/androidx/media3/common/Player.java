// Stand-in for androidx.media3:media3-common's Player (Google's Maven repository is
// unreachable here). Only the members the app calls, under their real names.
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface Listener {
        default void onPlaybackStateChanged(int state) {}
        default void onPlayerError(PlaybackException error) {}
        default void onIsPlayingChanged(boolean isPlaying) {}
    }

    long getCurrentPosition();
    long getDuration();
    void seekTo(long positionMs);
    void release();
    void prepare();
    void play();
    void pause();
    boolean isPlaying();
    void setVolume(float volume);
    float getVolume();
    void setMediaItem(MediaItem mediaItem);
    void addListener(Listener listener);
    void seekForward();
    void seekBack();
    int getPlaybackState();
}
