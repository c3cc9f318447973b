package renderer;

import android.os.Handler;

import player.PlayerListener;

/** Stand-in for the media-player library's handler holder: a handler and the player's listener. */
public final class PlayerHolder {
    public final Handler handler;
    public final PlayerListener playerListener;

    public PlayerHolder(Handler handler, PlayerListener playerListener) {
        this.handler = handler;
        this.playerListener = playerListener;
    }
}
