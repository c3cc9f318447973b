package binding;

/** Stand-in for the media-player library's binder with its owner. */
public final class ServiceBinder {
    public final Object owner;

    public ServiceBinder(Object owner) {
        this.owner = owner;
    }
}
