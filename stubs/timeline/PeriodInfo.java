package timeline;

/** Stand-in for the media-player library's period: its offset in its window. */
public final class PeriodInfo {
    public long offsetUs;
}
