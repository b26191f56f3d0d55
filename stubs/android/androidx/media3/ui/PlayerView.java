// Stand-in for androidx.media3:media3-ui's PlayerView (Google's Maven repository is
// unreachable here). An empty FrameLayout that keeps its player and settings; it draws nothing.
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;
import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    public static final int SHOW_BUFFERING_NEVER = 0;
    public static final int SHOW_BUFFERING_WHEN_PLAYING = 1;
    public static final int SHOW_BUFFERING_ALWAYS = 2;

    private Player player;
    private boolean useController = true;
    private int showBuffering = SHOW_BUFFERING_NEVER;

    public PlayerView(Context context) {
        super(context);
    }

    public void setPlayer(Player player) { this.player = player; }
    public Player getPlayer() { return player; }
    public void setUseController(boolean useController) { this.useController = useController; }
    public boolean getUseController() { return useController; }
    public void setShowBuffering(int showBuffering) { this.showBuffering = showBuffering; }
}
