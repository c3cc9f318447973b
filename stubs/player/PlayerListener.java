package player;

/** Stand-in for the media-player library's internal listener of one player. */
public final class PlayerListener {
    public final PlayerController player;

    public PlayerListener(PlayerController player) {
        this.player = player;
    }
}
