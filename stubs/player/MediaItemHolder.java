package player;

import timeline.MediaTimeline;

/** Stand-in for the media-player library's holder of one playlist item. */
public final class MediaItemHolder {
    public MediaTimeline timeline;

    public MediaItemHolder(MediaTimeline timeline) {
        this.timeline = timeline;
    }
}
