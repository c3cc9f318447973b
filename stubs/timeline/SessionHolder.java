package timeline;

/** Stand-in for the media-player library's session holder. */
public final class SessionHolder {
    public final Object payload;

    public SessionHolder(Object payload) {
        this.payload = payload;
    }
}
