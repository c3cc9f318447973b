package source;

import extractor.SeekPoint;

/** Stand-in for the media-player library's progressive media period while it loads. */
public final class LoadingPeriod {
    /** Stand-in for the listener told of refreshed source info. */
    public interface Listener {
        void onSourceInfoRefreshed(long durationUs, boolean seekable, boolean live);
    }

    public final Listener listener;
    public SeekPoint seekPoint;
    public Object headers;
    public long durationUs;
    public boolean lengthKnown;
    public boolean live;
    public int dataType;
    public boolean prepared;

    public LoadingPeriod(Listener listener) {
        this.listener = listener;
    }

    public void maybeFinishPrepare() {
        // No track formats awaited or callback told here, unlike the library's period.
        if (!prepared && seekPoint != null) prepared = true;
    }
}
