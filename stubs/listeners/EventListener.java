package listeners;

/** Stand-in for the media-player library's listener that player and analytics events reach. */
public interface EventListener {
    void onEvent(int event, Object payload);
}
