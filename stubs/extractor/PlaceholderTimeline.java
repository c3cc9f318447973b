package extractor;

/** Stand-in for the media-player library's unseekable seek map of a given duration. */
public final class PlaceholderTimeline implements SeekPoint {
    public final long durationUs;

    public PlaceholderTimeline(long durationUs) {
        this.durationUs = durationUs;
    }

    @Override
    public long getDurationUs() {
        return durationUs;
    }

    @Override
    public boolean isSeekable() {
        return false;
    }
}
