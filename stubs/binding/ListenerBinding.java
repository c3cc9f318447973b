package binding;

/** Stand-in for the media-player library's binding of one listener. */
public final class ListenerBinding {
    public final Object listener;

    public ListenerBinding(Object listener) {
        this.listener = listener;
    }
}
