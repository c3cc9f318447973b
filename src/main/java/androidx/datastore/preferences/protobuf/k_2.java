package androidx.datastore.preferences.protobuf;

/**
 * Ring of 16-bit music samples shared by the engine, the track player, the decoder thread and the
 * microphone loop. Every caller locks the object's own monitor.
 */
public final class k_2 {
    /** Samples in the ring, read at b and written at c; d counts the samples queued. */
    public final short[] e;
    public int b;
    public int c;
    public int d;

    /** Holds a second more than the given seconds at 48 kHz, so the decoder throttle acts first. */
    public k_2(int seconds) {
        e = new short[(seconds + 1) * 48000];
    }

    /** Queues one sample, or returns false when the ring is full. */
    public synchronized boolean V(short sample) {
        if (d == e.length) return false;
        e[c] = sample;
        c = (c + 1) % e.length;
        d++;
        return true;
    }
}
