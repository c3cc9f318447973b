package extractor;

/** Stand-in for the media-player library's seek map. */
public interface SeekPoint {
    long getDurationUs();

    boolean isSeekable();
}
