package dispatch;

/** Stand-in for the media-player library's event dispatcher of one window. */
public final class PendingEvent {
    public int windowIndex;

    public PendingEvent(int windowIndex) {
        this.windowIndex = windowIndex;
    }
}
