package player;

/** Stand-in for the media-player library's playback info update from its playback thread. */
public final class PlaybackUpdate {
    public final Object playbackInfo;
    public final int operationCount;
    public final boolean hasDiscontinuity;
    public final int discontinuityReason;

    public PlaybackUpdate(PlaybackInfoState playbackInfo, int operationCount,
            boolean hasDiscontinuity, int discontinuityReason) {
        this.playbackInfo = playbackInfo;
        this.operationCount = operationCount;
        this.hasDiscontinuity = hasDiscontinuity;
        this.discontinuityReason = discontinuityReason;
    }
}
