package timeline;

/** Stand-in for the media-player library's timeline: its windows and its periods' offset. */
public class MediaTimeline {
    public final int windowCount;
    public final long periodOffsetUs;

    public MediaTimeline(int windowCount, long periodOffsetUs) {
        this.windowCount = windowCount;
        this.periodOffsetUs = periodOffsetUs;
    }

    public boolean isEmpty() {
        return getWindowCount() == 0;
    }

    public int getWindowCount() {
        return windowCount;
    }

    /**
     * The uid is ignored, unlike a real timeline's per-uid lookup.
     */
    public PeriodInfo getPeriod(Object uid, PeriodInfo period) {
        period.offsetUs = periodOffsetUs;
        return period;
    }
}
