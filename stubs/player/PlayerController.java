package player;

import java.util.ArrayList;
import java.util.List;

import analytics.AnalyticsHost;
import app.audio2.ListenerSet;
import timeline.PeriodInfo;

/** Stand-in for the media-player library's player: the state that playback updates change. */
public final class PlayerController {
    public final ListenerSet listeners;
    public final AnalyticsHost analyticsCollector;
    public final List<MediaItemHolder> holders = new ArrayList<>();
    public final PeriodInfo period = new PeriodInfo();
    public int pendingOperations;
    public int pendingReason;
    public boolean hasPendingDiscontinuity;
    public PlaybackInfoState playbackInfo;
    public int maskingIndex;
    public long maskingPositionMs;
    /** What the last updatePlaybackInfo reported. */
    public boolean reportedDiscontinuity;
    public int reportedReason;
    public long reportedPositionUs;

    public PlayerController(ListenerSet listeners, AnalyticsHost analyticsCollector,
            PlaybackInfoState playbackInfo) {
        this.listeners = listeners;
        this.analyticsCollector = analyticsCollector;
        this.playbackInfo = playbackInfo;
    }

    /**
     * Only stores the info; state, transitionReason and repeat are ignored and no listener is
     * told, unlike the library's player.
     */
    public void updatePlaybackInfo(PlaybackInfoState info, int state, boolean positionDiscontinuity,
            int reason, long positionUs, int transitionReason, boolean repeat) {
        playbackInfo = info;
        reportedDiscontinuity = positionDiscontinuity;
        reportedReason = reason;
        reportedPositionUs = positionUs;
    }
}
