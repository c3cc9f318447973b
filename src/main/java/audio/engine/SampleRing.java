/*
 * Fixed-size FIFO of samples. Offer writes at writeIndex and wraps it to zero at the array end,
 * while size keeps writes from overwriting unread samples.
 */
package audio.engine;

/**
 * Ring of 16-bit music samples shared by the engine, the track player, the decoder thread and the
 * microphone loop. Every caller locks the object's own monitor.
 */
public final class SampleRing {
    /**
     * Samples in the ring, read at readIndex and written at writeIndex; size counts the samples
     * queued.
     */
    public final short[] samples;
    public int readIndex;
    public int writeIndex;
    public int size;

    /** Holds a second more than the given seconds at 48 kHz, so the decoder throttle acts first. */
    public SampleRing(int seconds) {
        // For example, 2 seconds gives 3 * 48000 = 144000 slots.
        samples = new short[(seconds + 1) * 48000];
    }

    /** Queues one sample, or returns false when the ring is full. */
    public synchronized boolean offer(short sample) {
        // Size decides fullness because readIndex equals writeIndex both when the ring is empty
        // and when it is full.
        if (size == samples.length) return false;
        samples[writeIndex] = sample;
        writeIndex = (writeIndex + 1) % samples.length;
        size++;
        return true;
    }
}
