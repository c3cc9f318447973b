package player;

import timeline.MediaTimeline;

/** Stand-in for the media-player library's playlist timeline, made of its child timelines. */
public final class PlaylistTimeline extends MediaTimeline {
    public final MediaTimeline[] timelines;

    public PlaylistTimeline(long periodOffsetUs, MediaTimeline... timelines) {
        super(windowCount(timelines), periodOffsetUs);
        this.timelines = timelines;
    }

    private static int windowCount(MediaTimeline[] timelines) {
        int count = 0;
        for (MediaTimeline timeline : timelines) count += timeline.getWindowCount();
        return count;
    }
}
