/*
 * Runs one of three jobs picked by type: marking every unreleased listener in a set with a flag
 * and dispatching to it, forwarding one event to a bound listener, or running the microphone loop
 * for the AudioEngine constructor. The loop reads 16-bit samples from the AudioRecord while the
 * engine's micRunning flag holds and mixes each with the next sample from the engine's music ring.
 * It writes the mix back into the read buffer and feeds it to the AAC encoder when one is set. At
 * most every 50 ms it emits mic and music levels plus a peak. The ring's read index and size
 * change only inside a lock on the ring.
 */
package app.audio2;

import android.media.AudioRecord;
import android.media.MediaCodec;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArraySet;

import audio.engine.AacEncoder;
import audio.engine.AudioEngine;
import audio.engine.SampleRing;
import binding.ListenerBinding;
import checks.Checks;
import listeners.EventListener;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

public final class MicLevelTask implements Runnable {
    public final int type;
    public final Object owner;
    public final int value;
    public final Object payload;

    /**
     * Builds the microphone task: type 2 falls to the default branch of run, where value is halved
     * to size the sample buffer.
     */
    public MicLevelTask(AudioEngine owner, AudioRecord payload, int value) {
        this.type = 2;
        this.owner = owner;
        this.payload = payload;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                Iterator<ListenerHolder> it = ((CopyOnWriteArraySet<ListenerHolder>) this.owner).iterator();
                while (it.hasNext()) {
                    ListenerHolder holder = it.next();
                    if (!holder.released) {
                        int flag = this.value;
                        if (flag != -1) {
                            // A flag of -1 adds no flag, but the listener is still marked, so the
                            // next flush in MessageHandler delivers an event to it.
                            holder.flagsBuilder.add(flag);
                        }
                        holder.needsIterationFinishedEvent = true;
                        ((Dispatcher) this.payload).dispatch(holder.listener);
                    }
                }
                return;
            case 1:
                ((EventListener) ((ListenerBinding) this.owner).listener).onEvent(this.value, this.payload);
                return;
            default:
                AudioEngine ae = (AudioEngine) this.owner;
                AudioRecord audioRecord = (AudioRecord) this.payload;
                // capacity is value / 2 samples; for example, 4096 gives 2048 shorts per read.
                int capacity = this.value / 2;
                short [] recVals = new short[capacity];
                // Starting at 0 makes the first chunk that holds data emit levels at once, since
                // the current time is far past 0.
                long lastEmit = 0;
                while (ae.micRunning.get()) {
                    int readCount = audioRecord.read(recVals, 0, capacity, AudioRecord.READ_BLOCKING);
                    // Zero or other negative read results just retry the read; only a dead device
                    // ends the loop and reports the loss.
                    if (readCount <= 0) {
                        if (readCount == AudioRecord.ERROR_DEAD_OBJECT) {
                            ae.emit(MapsKt.mapOf(
                                    new Pair("type", "error"),
                                    new Pair("code", "microphone_device_lost"),
                                    new Pair("message", "Microphone device changed")
                            ));
                            break;
                        }
                    } else {
                        boolean muteMic = ae.micMuted;
                        // Muting forces a gain of 0 instead of skipping the sample, so the music
                        // ring still advances in step with the mic.
                        float micGain = muteMic ? 0f : ae.micGain * ae.micVolume;
                        float musicGain = ae.musicMuted ? 0f : ae.trackGain * ae.musicVolume;
                        double sumMic = 0.0;
                        double sumMusic = 0.0;
                        for (int i = 0; i < readCount; i++) {
                            float mic = recVals[i] * micGain;
                            SampleRing trackState = ae.trackState;
                            short music;
                            // Take the next queued music sample, or silence when none is queued.
                            synchronized (trackState) {
                                int queued = trackState.size;
                                if (queued == 0) {
                                    music = 0;
                                } else {
                                    short[] samples = trackState.samples;
                                    int readIndex = trackState.readIndex;
                                    music = samples[readIndex];
                                    // readIndex wraps at the end of the array, so from index
                                    // length - 1 it goes back to 0.
                                    trackState.readIndex = (readIndex + 1) % samples.length;
                                    queued--;
                                    trackState.size = queued;
                                }
                            }
                            float musicGainVal = music * musicGain;
                            // The sum is clamped to the 16-bit range before it replaces the mic
                            // sample; for example, 30000 plus 10000 gives 32767.
                            int mixed = RangesKt.coerceIn((int)(mic + musicGainVal), Short.MIN_VALUE, Short.MAX_VALUE);
                            recVals[i] = (short)mixed;
                            // Mic energy uses the mixed, clamped sample, while music energy uses
                            // the scaled music alone; both are normalized by 32768.
                            double micd = mixed / 32768.0;
                            sumMic += micd * micd;
                            double musicd = musicGainVal / 32768.0;
                            sumMusic += musicd * musicd;
                        }

                        int count = 0;
                        AacEncoder encoder = ae.encoder;
                        if (encoder != null) {
                            MediaCodec codec = encoder.codec;
                            int offset = 0;
                            // The loop keeps asking for input buffers, waiting up to 10 ms each
                            // time, until every mixed sample is queued. A chunk larger than one
                            // buffer spans several buffers; while none is free, the ready output
                            // is drained, which hands buffers back.
                            while (offset < readCount) {
                                int inputI = codec.dequeueInputBuffer(10000);
                                if (inputI >= 0) {
                                    ByteBuffer inputBuffer = codec.getInputBuffer(inputI);
                                    // getClass() throws NullPointerException if the codec returned
                                    // no buffer for this index.
                                    inputBuffer.getClass();
                                    inputBuffer = inputBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                    ((Buffer) inputBuffer).clear();
                                    // Space is counted in 16-bit samples of two bytes each, so a
                                    // 4096-byte buffer takes at most 2048 of the samples still
                                    // left.
                                    int available = inputBuffer.remaining() / 2;
                                    int written = Math.min(readCount - offset, available);
                                    for (int k = 0; k < written; k++) {
                                        inputBuffer.putShort(recVals[offset + k]);
                                    }
                                    // presentationTimeUs grows by the number of samples queued, so
                                    // it is converted to microseconds here; 22050 samples at 44100
                                    // Hz give 500000.
                                    long time = (encoder.presentationTimeUs * 1_000_000L) / encoder.sampleRate;
                                    encoder.codec.queueInputBuffer(inputI, 0, written * 2, time, 0);
                                    encoder.presentationTimeUs += written;
                                    offset += written;
                                } else {
                                    encoder.drainOutput();
                                }
                            }
                            // A final drain after all input is queued collects whatever output the
                            // codec has ready for this chunk.
                            encoder.drainOutput();
                        }

                        // Each level is the RMS capped at 1, set to 0 below 0.0005, and otherwise
                        // square-rooted: an RMS of 0.01 becomes 0.1 and 0.25 becomes 0.5. micLevel
                        // is updated on every chunk, even when no event is emitted.
                        double raw = RangesKt.coerceAtMost(Math.sqrt(sumMic / readCount), 1.0);
                        ae.micLevel = raw < 0.0005 ? 0.0 : RangesKt.coerceAtMost(Math.sqrt(raw), 1.0);
                        long now = System.currentTimeMillis();
                        // Events are limited to one per 50 ms of wall-clock time; chunks in
                        // between only update micLevel.
                        if (now - lastEmit >= 50) {
                            double raw2 = RangesKt.coerceAtMost(Math.sqrt(sumMusic / readCount), 1.0);
                            Pair typePair = new Pair("type", "level");
                            Pair micPair = new Pair("mic", ae.micLevel);
                            Pair musicPair = new Pair("music", raw2 < 0.0005 ? 0.0 : RangesKt.coerceAtMost(Math.sqrt(raw2), 1.0));
                            // The peak list holds the first min(readCount, capacity) mixed
                            // samples; the one-element and full-buffer cases are built directly.
                            Iterable sample = CollectionsKt.emptyList();
                            if (readCount >= 0) {
                                if (readCount != 0) {
                                    ArrayList<Short> list;
                                    if (readCount >= capacity) {
                                        if (capacity != 0) {
                                            if (capacity != 1) {
                                                list = new ArrayList<>(capacity);
                                                sample = list;
                                                for (int i = 0; i < capacity; i++) {
                                                    list.add(recVals[i]);
                                                }
                                            } else {
                                                sample = CollectionsKt.listOf(recVals[0]);
                                            }
                                        }
                                    } else if (readCount != 1) {
                                        list = new ArrayList<>(readCount);
                                        sample = list;
                                        for (int i = 0; i < capacity; i++) {
                                            list.add(recVals[i]);
                                            count++;
                                            if (count == readCount) {
                                                break;
                                            }
                                        }
                                    } else {
                                        sample = CollectionsKt.listOf(recVals[0]);
                                    }
                                }
                                Iterator iterator = sample.iterator();
                                if (!iterator.hasNext()) throw new NoSuchElementException();
                                // Peak is the largest absolute value among the first
                                // min(readCount, capacity) samples. A sample of -32768 gives 32768
                                // and a peak of 1.0.
                                int maxPeak = Math.abs(((Number) iterator.next()).shortValue());
                                while (iterator.hasNext()) {
                                    int next = Math.abs(((Number) iterator.next()).shortValue());
                                    if (maxPeak < next) maxPeak = next;
                                }
                                ae.emit(MapsKt.mapOf(
                                        typePair,
                                        micPair,
                                        musicPair,
                                        new Pair("peak", maxPeak / 32768.0)
                                ));
                                lastEmit = now;
                                // continue skips the stop event after the loop and goes back to
                                // reading.
                                continue;
                            }
                            Checks.fail("Requested element count " + readCount + " is less than zero.");
                            return;
                        }
                    }
                }

                // getAndSet(false) returns true only if the flag was still set, as after the
                // dead-object break, so the stopped event fires once and not when another caller
                // has already cleared the flag.
                if (ae.micRunning.getAndSet(false)) {
                    ae.emit(MapsKt.mapOf(
                            new Pair("type", "microphone"),
                            new Pair("running", false)
                    ));
                }
        }
    }

    /**
     * General constructor: type 0 expects a listener set as owner and a Dispatcher as payload;
     * type 1 expects a ListenerBinding as owner, with value and payload passed to onEvent; any
     * other type expects the microphone loop's engine and AudioRecord.
     */
    public MicLevelTask(int value, int type, Object owner, Object payload) {
        this.type = type;
        this.owner = owner;
        this.value = value;
        this.payload = payload;
    }
}
