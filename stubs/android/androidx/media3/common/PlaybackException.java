// Stand-in for androidx.media3:media3-common's PlaybackException (Google's Maven repository is
// unreachable here). Only the message, the cause and the error code.
package androidx.media3.common;

public class PlaybackException extends Exception {
    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
