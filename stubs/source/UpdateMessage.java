package source;

/** Stand-in for the media-player library's playlist update message. */
public final class UpdateMessage {
    public final int index;
    public final Object payload;
    public final Object commit;

    public UpdateMessage(int index, Object payload, Object commit) {
        this.index = index;
        this.payload = payload;
        this.commit = commit;
    }
}
