package audio.engine;

import android.media.AudioTrack;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Plays one music track that a background thread decodes into an [AudioTrack].
 */
public final class TrackPlayer {
    public final int sampleRate;

    /**
     * The engine passes its own trackState here, so the same instance is shared with AudioEngine
     * and the decoder thread.
     */
    public final SampleRing ring;

    public final TrackEndedListener listener;

    public final DecoderEventSink decodeCallback;
    public final AtomicBoolean running;
    /**
     * Volatile because the playback thread reads these while method calls on another thread write
     * them.
     */
    public volatile boolean paused;
    public volatile float volume = 0.7f;
    public AudioTrack audioTrack;

    public Thread thread;

    public TrackPlayer(
            final int sampleRate,
            final SampleRing ring,
            final TrackEndedListener listener,
            final DecoderEventSink decodeCallback) {
        Objects.requireNonNull(ring);

        this.sampleRate = sampleRate;
        this.ring = ring;
        this.listener = listener;
        this.decodeCallback = decodeCallback;
        running = new AtomicBoolean(false);
    }

    /**
     * The flag is cleared before the interrupt so the thread sees the stop request when it wakes.
     * The ring is reset under its own monitor because other holders of the same object lock
     * it too. Errors from stop() are ignored, so calling this more than once never throws.
     */
    public void stopPlayback() {
        running.set(false);
        Thread t = thread;
        if (t != null) t.interrupt();
        thread = null;
        synchronized (ring) {
            ring.readIndex = 0;
            ring.size = 0;
            ring.writeIndex = 0;
        }
        try {
            if (audioTrack != null) audioTrack.stop();
        } catch (Throwable ignored) {
        }
    }
}
