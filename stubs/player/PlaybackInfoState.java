package player;

import source.PeriodId;
import timeline.MediaTimeline;

/** Stand-in for the media-player library's playback info. */
public final class PlaybackInfoState {
    public final MediaTimeline timeline;
    public final PeriodId periodId;
    public final long startPositionUs;
    public final long positionUs;

    public PlaybackInfoState(MediaTimeline timeline, PeriodId periodId, long startPositionUs,
            long positionUs) {
        this.timeline = timeline;
        this.periodId = periodId;
        this.startPositionUs = startPositionUs;
        this.positionUs = positionUs;
    }
}
