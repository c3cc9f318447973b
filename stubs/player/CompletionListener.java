package player;

/** Stand-in for the media-player library's decoder counters, locked on the object itself. */
public final class CompletionListener {
    public Object payload;
}
