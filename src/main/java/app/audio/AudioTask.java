/*
 * Runs one of several unrelated actions, chosen by the int kind, on an untyped target and
 * argument, and is built to be posted to a Handler: MainThreadDispatcher posts kinds 0 and 3 to
 * the main thread. Most kinds cast the two slots and make a single call, while kind 6 merges a
 * counted playback update into a PlayerController and the default kind records a seek point on a
 * LoadingPeriod. Kind 14 is a long blocking session that decodes the first audio track of a file
 * to 16-bit PCM, mixes it to mono and resamples it to the TrackPlayer's rate. Each resulting
 * sample goes both to the player's SampleRing and to an AudioTrack, and the loop is steered by the
 * player's shared running, paused and ring state. Any throwable, checked or not, leaves run
 * unwrapped through rethrow.
 */
package app.audio;

import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;

import events.DecoderCountersEvent;

import renderer.PlayerHolder;

import timeline.MediaTimeline;
import timeline.PeriodInfo;
import timeline.SessionHolder;

import extractor.PlaceholderTimeline;
import extractor.SeekPoint;

import util.Checks;
import app.audio2.ResultHolder;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.ranges.RangesKt;

import player.CompletionListener;
import player.ListenerEvent;
import player.MediaItemHolder;
import player.PlaybackInfoState;
import player.PlaybackUpdate;
import player.PlayerController;
import player.PlayerListener;
import player.PlaylistTimeline;

import org.apache.tika.embedder.ExternalEmbedder;
import org.apache.tika.parser.external.ExternalParser;
import org.apache.tika.pipes.async.AsyncProcessor;
import org.apache.tika.pipes.pipesiterator.TotalCounter;

import rendering.ChangeRequest;
import rendering.ListenerCall;
import rendering.ServiceHost;

import loading.ChunkSourceRegistry;
import loading.LoaderTask;
import loading.SourceRequest;

import playlist.ChunkSource;

import channel.StateListener;

import source.LoadingPeriod;
import source.PeriodId;

import audio.engine.AudioEngine;
import audio.engine.SampleRing;
import audio.engine.TrackPlayer;
import callback.ResultReceiver;
import reporting.ErrorReporter;
import analytics.AnalyticsHost;
import analytics.EventTime;
import font.TypefaceCallback;
import binding.ServiceBinder;

/**
 * The kind code and the two untyped slots are fixed at construction; run casts the slots to the
 * types its kind expects, so a mismatched pair only fails when run executes, with a
 * ClassCastException that leaves unwrapped.
 */
public final class AudioTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public AudioTask(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        try {
            // Only the default kind raises this to 7, and only for a live period; kind 6 always
            // passes it to updatePlaybackInfo as 1.
            int defaultState = 1;
            switch (this.kind) {
                case 0:
                    ((MainThreadDispatcher) this.target).dispatcher.onValue(this.argument);
                    return;
                case 1:
                    PlayerListener playerListener = ((PlayerHolder) this.target).playerListener;
                    playerListener.player.listeners.sendEvent(25, new ListenerEvent((SessionHolder) this.argument));
                    return;
                case 2:
                    PlayerHolder playerHolder = (PlayerHolder) this.target;
                    CompletionListener completionListener = (CompletionListener) this.argument;
                    // Enters and at once leaves the listener's monitor, so this waits for any
                    // thread holding that monitor before the analytics event is built.
                    synchronized (completionListener) {
                    }
                    PlayerListener playerListener2 = playerHolder.playerListener;
                    AnalyticsHost analyticsHost = playerListener2.player.analyticsCollector;
                    // The event time is built for whatever period id the tracker holds at the
                    // moment run executes.
                    EventTime eventTime = analyticsHost.createEventTime((PeriodId) analyticsHost.periodTracker.currentPeriodId);
                    analyticsHost.sendEvent(eventTime, 1020, new DecoderCountersEvent(eventTime, completionListener, 15));
                    return;
                // Makes the same call as kind 0; MainThreadDispatcher picks 0 or 3 according to
                // its own kind.
                case 3:
                    ((MainThreadDispatcher) this.target).dispatcher.onValue(this.argument);
                    return;
                case 4:
                    ResultHolder resultHolder = (ResultHolder) this.target;
                    ((ResultReceiver) this.argument).accept(resultHolder.getResult());
                    return;
                case 5:
                    ExternalEmbedder.copyStream((InputStream) this.target, (OutputStream) this.argument);
                    return;
                case 6:
                    PlayerController playerController = (PlayerController) this.target;
                    PlaybackUpdate playbackUpdate = (PlaybackUpdate) this.argument;
                    // Updates arrive with a count of operations, and the new info is only applied
                    // once the pending count reaches zero, e.g. 3 pending minus an update covering
                    // 2 leaves 1 and returns without applying anything.
                    playerController.pendingOperations -= playbackUpdate.operationCount;
                    // A discontinuity is recorded even when this update is not applied yet, so a
                    // later update that brings the count to zero still reports it with the stored
                    // reason.
                    if (playbackUpdate.hasDiscontinuity) {
                        playerController.pendingReason = playbackUpdate.discontinuityReason;
                        playerController.hasPendingDiscontinuity = true;
                    }
                    if (playerController.pendingOperations == 0) {
                        MediaTimeline timeline = ((PlaybackInfoState) playbackUpdate.playbackInfo).timeline;
                        // Masking index and position are reset only on a change from a non-empty
                        // timeline to an empty one.
                        if (!playerController.playbackInfo.timeline.isEmpty() && timeline.isEmpty()) {
                            playerController.maskingIndex = -1;
                            playerController.maskingPositionMs = 0L;
                        }
                        if (!timeline.isEmpty()) {
                            // Child timelines are paired with holders by index, and checkState
                            // throws unless both lists have the same length.
                            List timelines = Arrays.asList(((PlaylistTimeline) timeline).timelines);
                            Checks.checkState(timelines.size() == playerController.holders.size());
                            for (int i = 0; i < timelines.size(); i++) {
                                ((MediaItemHolder) playerController.holders.get(i)).timeline = (MediaTimeline) timelines.get(i);
                            }
                        }
                        // The same sentinel is passed on whenever no position discontinuity is
                        // reported.
                        long positionUs = -9223372036854775807L;
                        boolean positionDiscontinuity;
                        if (!playerController.hasPendingDiscontinuity) {
                            positionDiscontinuity = false;
                            positionUs = -9223372036854775807L;
                        } else if (!((PlaybackInfoState) playbackUpdate.playbackInfo).periodId.equals(playerController.playbackInfo.periodId) || ((PlaybackInfoState) playbackUpdate.playbackInfo).startPositionUs != playerController.playbackInfo.positionUs) {
                            // For a non-empty timeline and a non-ad period, the start is shifted
                            // by the period's offset, e.g. startPositionUs 2,000,000 plus offsetUs
                            // 500,000 gives 2,500,000; otherwise the raw start position is used.
                            if (!timeline.isEmpty() && !((PlaybackInfoState) playbackUpdate.playbackInfo).periodId.isAd()) {
                                PlaybackInfoState playbackInfoState = (PlaybackInfoState) playbackUpdate.playbackInfo;
                                PeriodId periodId = playbackInfoState.periodId;
                                long startPositionUs = playbackInfoState.startPositionUs;
                                Object uid = periodId.uid;
                                PeriodInfo periodInfo = playerController.period;
                                // The shared period object is passed to getPeriod, and its
                                // offsetUs is read right after the call.
                                timeline.getPeriod(uid, periodInfo);
                                positionUs = startPositionUs + periodInfo.offsetUs;
                            } else {
                                positionUs = ((PlaybackInfoState) playbackUpdate.playbackInfo).startPositionUs;
                            }
                            positionDiscontinuity = true;
                        } else {
                            positionDiscontinuity = false;
                            positionUs = -9223372036854775807L;
                        }
                        // Cleared before the update is applied, so the next batch starts with no
                        // pending discontinuity; pendingReason itself is left as it is.
                        playerController.hasPendingDiscontinuity = false;
                        playerController.updatePlaybackInfo((PlaybackInfoState) playbackUpdate.playbackInfo, defaultState, positionDiscontinuity, playerController.pendingReason, positionUs, -1, false);
                        return;
                    }
                    return;
                case 7:
                    ExternalParser.writeToProcess((Process) this.target, (InputStream) this.argument);
                    return;
                case 8:
                    AsyncProcessor.updateTotalCount((AsyncProcessor) this.target, (TotalCounter) this.argument);
                    return;
                case 9:
                    ((TypefaceCallback) this.target).onTypeface((Typeface) this.argument);
                    return;
                case 10:
                    PlayerHolder playerHolder2 = (PlayerHolder) this.target;
                    // Performs the same monitor wait as kind 2, then sends event 1013 carrying an
                    // ErrorReporter instead of decoder counters.
                    synchronized ((CompletionListener) this.argument) {
                    }
                    PlayerListener playerListener3 = playerHolder2.playerListener;
                    AnalyticsHost analyticsHost2 = playerListener3.player.analyticsCollector;
                    EventTime eventTime2 = analyticsHost2.createEventTime((PeriodId) analyticsHost2.periodTracker.currentPeriodId);
                    analyticsHost2.sendEvent(eventTime2, 1013, new ErrorReporter(29));
                    return;
                case 11:
                    ChangeRequest changeRequest = (ChangeRequest) this.argument;
                    PlayerHolder eventDispatcher = ((ServiceHost) ((ServiceBinder) this.target).owner).eventDispatcher;
                    Handler handler = eventDispatcher.handler;
                    // Without a handler, the change request is dropped with no error.
                    if (handler != null) {
                        handler.post(new ListenerCall(eventDispatcher, changeRequest, 2));
                        return;
                    }
                    return;
                case 12:
                    ((ChunkSource) ((ChunkSourceRegistry) ((LoaderTask) this.target).binder.owner).tracker.sources.get(((SourceRequest) this.argument).uri)).refresh(true);
                    return;
                case 13:
                    ChunkSource chunkSource = (ChunkSource) this.target;
                    Uri uri = (Uri) this.argument;
                    // loadPending is cleared before load runs, so any check of it made during load
                    // sees false.
                    chunkSource.loadPending = false;
                    chunkSource.load(uri);
                    return;
                case 14:
                    TrackPlayer trackPlayer = (TrackPlayer) this.target;
                    String path = (String) this.argument;
                    // The whole decode-and-play session runs on the calling thread, using timed
                    // dequeues, sleeps and blocking writes, until end of stream, stop or failure.
                    MediaExtractor mediaExtractor = new MediaExtractor();
                    MediaCodec mediaCodec = null;
                    try {
                        try {
                            mediaExtractor.setDataSource(path);
                            int trackCount = mediaExtractor.getTrackCount();
                            // Scans track indexes from 0 upward and keeps the first one whose MIME
                            // type starts with audio/.
                            Iterator it = RangesKt.until(0, trackCount).iterator();
                            Object audioTrackIndex;
                            while (true) {
                                if (!it.hasNext()) {
                                    audioTrackIndex = null;
                                    break;
                                }
                                audioTrackIndex = it.next();
                                String mime = mediaExtractor.getTrackFormat(((Number) audioTrackIndex).intValue()).getString(MediaFormat.KEY_MIME);
                                if (mime != null && mime.startsWith("audio/")) {
                                    break;
                                }
                            }
                            Integer num = (Integer) audioTrackIndex;
                            // No audio track ends in IllegalArgumentException, which is reported
                            // through decodeCallback below.
                            if (num == null) {
                                throw new IllegalArgumentException("No audio track");
                            }
                            int trackIndex = num.intValue();
                            mediaExtractor.selectTrack(trackIndex);
                            MediaFormat trackFormat = mediaExtractor.getTrackFormat(trackIndex);
                            // Throws NullPointerException on a null format, and the Throwable
                            // catch reports that as a decode failure.
                            trackFormat.getClass();
                            // Asks the decoder for 16-bit PCM, which the ShortBuffer reading below
                            // depends on.
                            trackFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
                            String decoderMime = trackFormat.getString(MediaFormat.KEY_MIME);
                            if (decoderMime == null) {
                                throw new IllegalArgumentException("Unknown audio format");
                            }
                            mediaCodec = MediaCodec.createDecoderByType(decoderMime);
                            mediaCodec.configure(trackFormat, null, null, 0);
                            mediaCodec.start();
                            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                            // These values come from the container format and are replaced if the
                            // decoder later reports a different output format.
                            int sourceSampleRate = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                            int channelCount = trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                            int minBufferSize = AudioTrack.getMinBufferSize(trackPlayer.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                            // Uses integer division, e.g. 9,600 bytes at 48,000 Hz, which is 4,800
                            // mono 16-bit samples or 100 ms. A negative error code from
                            // getMinBufferSize is also below this floor and gets replaced.
                            int minimumSize = trackPlayer.sampleRate / 5;
                            if (minBufferSize < minimumSize) {
                                minBufferSize = minimumSize;
                            }
                            // The output is mono 16-bit at the player's rate in streaming mode
                            // whatever the source format, because the loop mixes down and
                            // resamples before writing.
                            AudioTrack newTrack = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()).setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(trackPlayer.sampleRate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()).setBufferSizeInBytes(minBufferSize).setTransferMode(AudioTrack.MODE_STREAM).build();
                            trackPlayer.audioTrack = newTrack;
                            if (newTrack != null) {
                                newTrack.setVolume(trackPlayer.volume);
                            }
                            AudioTrack audioTrack = trackPlayer.audioTrack;
                            if (audioTrack != null) {
                                audioTrack.play();
                            }
                            // inputDone only stops feeding the decoder, and endOfStream ends the
                            // loop once the decoder's output carries the end flag.
                            // resampleAccumulator carries the leftover phase across frames and
                            // buffers.
                            boolean endOfStream = false;
                            boolean inputDone = false;
                            int resampleAccumulator = 0;
                            // A paused player or a full ring drops through to the 10 ms sleep at
                            // the bottom, while a pass that reaches the decoder continues at once.
                            while (trackPlayer.running.get() && !endOfStream) {
                                if (!trackPlayer.paused) {
                                    SampleRing ringBuffer = trackPlayer.ring;
                                    int buffered;
                                    // The ring's size is read under the ring's own monitor.
                                    synchronized (ringBuffer) {
                                        buffered = ringBuffer.size;
                                    }
                                    // Decoding is throttled. Above sampleRate * 4 in size, e.g.
                                    // 192,000 at 48,000 Hz, the loop sleeps instead.
                                    if (buffered <= trackPlayer.sampleRate * 4) {
                                        if (!inputDone) {
                                            // Waits up to 10 ms for a free input buffer; a
                                            // negative index means none was free, and input is
                                            // tried again on the next pass.
                                            int inputIndex = mediaCodec.dequeueInputBuffer(10000L);
                                            if (inputIndex >= 0) {
                                                ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputIndex);
                                                inputBuffer.getClass();
                                                int readSampleData = mediaExtractor.readSampleData(inputBuffer, 0);
                                                if (readSampleData < 0) {
                                                    // With no samples left, an empty buffer with the end
                                                    // flag is queued, and no input is fed after that.
                                                    mediaCodec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                                    inputDone = true;
                                                } else {
                                                    // Each sample keeps the extractor's presentation
                                                    // time, then the extractor moves to the next sample.
                                                    mediaCodec.queueInputBuffer(inputIndex, 0, readSampleData, mediaExtractor.getSampleTime(), 0);
                                                    mediaExtractor.advance();
                                                }
                                            }
                                        }
                                        // Output is polled on every pass, even after input is
                                        // done, so the decoder can drain; negative indexes other
                                        // than a format change are ignored.
                                        int outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000L);
                                        if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                            MediaFormat outputFormat = mediaCodec.getOutputFormat();
                                            outputFormat.getClass();
                                            sourceSampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                                            channelCount = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                                        } else if (outputIndex >= 0) {
                                            ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outputIndex);
                                            outputBuffer.getClass();
                                            // Decoded bytes are read as little-endian shorts,
                                            // limited to the valid region from offset to offset
                                            // plus size.
                                            ByteBuffer pcmBytes = outputBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                            pcmBytes.position(bufferInfo.offset);
                                            pcmBytes.limit(bufferInfo.offset + bufferInfo.size);
                                            ShortBuffer samples = pcmBytes.asShortBuffer();
                                            int remaining = samples.remaining();
                                            // Frames are the short count divided by the channel
                                            // count, with the divisor kept at least 1, e.g. 4,096
                                            // shorts in stereo give 2,048 frames.
                                            int frameCount = remaining / (channelCount < 1 ? 1 : channelCount);
                                            // Capacity is the exact-ratio count plus 4. The
                                            // carried accumulator stays below sourceSampleRate, so
                                            // at most one sample beyond the ratio can be produced,
                                            // e.g. 1,024 frames from 44,100 to 48,000 Hz give
                                            // 1,114 + 4 = 1,118.
                                            short[] resampled = new short[(int) (((long) frameCount) * trackPlayer.sampleRate / sourceSampleRate + 4)];
                                            int written = 0;
                                            for (int frame = 0; frame < frameCount; frame++) {
                                                // Mix all channels of the frame down to one sample.
                                                int sum = 0;
                                                for (int channel = 0; channel < channelCount; channel++) {
                                                    sum += samples.get();
                                                }
                                                short sample = (short) RangesKt.coerceIn(sum / channelCount, Short.MIN_VALUE, Short.MAX_VALUE);
                                                // Repeat or skip samples to convert to the player's rate.
                                                resampleAccumulator += trackPlayer.sampleRate;
                                                while (resampleAccumulator >= sourceSampleRate) {
                                                    // Each emitted sample is also offered to the ring,
                                                    // retried every 2 ms until offer returns true or the
                                                    // player stops.
                                                    while (trackPlayer.running.get() && !trackPlayer.ring.offer(sample)) {
                                                        Thread.sleep(2L);
                                                    }
                                                    written++;
                                                    resampled[written - 1] = sample;
                                                    resampleAccumulator -= sourceSampleRate;
                                                }
                                            }
                                            // The buffer is written once per decoder buffer, and
                                            // only when samples were produced and the player is
                                            // still running; WRITE_BLOCKING holds the thread until
                                            // every sample is accepted.
                                            if (written > 0 && trackPlayer.running.get() && (audioTrack = trackPlayer.audioTrack) != null) {
                                                audioTrack.write(resampled, 0, written, AudioTrack.WRITE_BLOCKING);
                                            }
                                            // The end flag is read from the buffer just played, so
                                            // the final samples are written before the loop stops.
                                            endOfStream = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                                            // The buffer goes back to the decoder after its
                                            // samples are copied; render is false because output
                                            // is written by hand.
                                            mediaCodec.releaseOutputBuffer(outputIndex, false);
                                        }
                                        continue;
                                    }
                                }
                                Thread.sleep(10L);
                            }
                            // After end of stream, waits until size falls to 512 or less before
                            // reporting the finish, unless stopped first.
                            while (trackPlayer.running.get()) {
                                SampleRing drainBuffer = trackPlayer.ring;
                                int pending;
                                synchronized (drainBuffer) {
                                    pending = drainBuffer.size;
                                }
                                if (pending <= 512) {
                                    break;
                                }
                                Thread.sleep(10L);
                            }
                            // The completion listener runs only if the player was not stopped
                            // during decoding or draining.
                            if (trackPlayer.running.get()) {
                                trackPlayer.listener.invoke();
                            }
                        } catch (InterruptedException interrupted) {
                            // Restores the thread's interrupt flag and reports no decode error;
                            // the cleanup in finally still runs.
                            Thread.currentThread().interrupt();
                        } catch (Throwable failure) {
                            // A failure is reported only while running is still set, so anything
                            // thrown after running was cleared stays silent.
                            if (trackPlayer.running.get()) {
                                trackPlayer.decodeCallback.invoke("Track could not be decoded");
                            }
                        }
                    } finally {
                        // Runs on every exit path. running is cleared first, which also ends the
                        // retry loop around offer.
                        trackPlayer.running.set(false);
                        // A failure in stop is swallowed so the track is still released.
                        try {
                            AudioTrack stoppingTrack = trackPlayer.audioTrack;
                            if (stoppingTrack != null) {
                                stoppingTrack.stop();
                            }
                        } catch (Throwable ignored) {
                        }
                        AudioTrack releasingTrack = trackPlayer.audioTrack;
                        if (releasingTrack != null) {
                            releasingTrack.release();
                        }
                        // Cleared so any later read of audioTrack sees no track.
                        trackPlayer.audioTrack = null;
                        // mediaCodec is still null when the failure came before the decoder was
                        // created, and then only the extractor is released.
                        if (mediaCodec != null) {
                            try {
                                mediaCodec.stop();
                            } catch (Throwable ignored) {
                            }
                            mediaCodec.release();
                        }
                        mediaExtractor.release();
                    }
                    return;
                case 15:
                    // The state map is delivered only when an eventSink is set; otherwise it is
                    // dropped.
                    StateListener stateListener = ((AudioEngine) this.target).eventSink;
                    if (stateListener != null) {
                        stateListener.onStateChanged((Map) this.argument);
                        return;
                    }
                    return;
                default:
                    LoadingPeriod loadingPeriod = (LoadingPeriod) this.target;
                    SeekPoint seekPoint = (SeekPoint) this.argument;
                    // With headers present, a placeholder built from the sentinel replaces the
                    // given seek point; without headers, the seek point is kept.
                    loadingPeriod.seekPoint = loadingPeriod.headers == null ? seekPoint : new PlaceholderTimeline(-9223372036854775807L);
                    loadingPeriod.durationUs = seekPoint.getDurationUs();
                    boolean lengthKnown = loadingPeriod.lengthKnown;
                    boolean live;
                    // The period counts as live only when its length is not known and the seek
                    // point reports the sentinel duration.
                    if (lengthKnown || seekPoint.getDurationUs() != -9223372036854775807L) {
                        live = false;
                    } else {
                        live = true;
                    }
                    loadingPeriod.live = live;
                    if (live) {
                        defaultState = 7;
                    }
                    loadingPeriod.dataType = defaultState;
                    // An already prepared period reports the refreshed duration, seekability and
                    // live flag to its listener; otherwise preparation is given a chance to
                    // finish.
                    if (loadingPeriod.prepared) {
                        loadingPeriod.listener.onSourceInfoRefreshed(loadingPeriod.durationUs, seekPoint.isSeekable(), loadingPeriod.live);
                        return;
                    } else {
                        loadingPeriod.maybeFinishPrepare();
                        return;
                    }
            }
        } catch (Throwable throwable) {
            // Checked exceptions from any kind leave run as they are, with no wrapping.
            throw rethrow(throwable);
        }
    }

    // Passes checked exceptions of the called methods on without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable is thrown unchanged, and the method never
        // returns; the RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
