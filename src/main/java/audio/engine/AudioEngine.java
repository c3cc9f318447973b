/*
 * Routes named method calls to microphone capture, music track playback and AAC encoding, and
 * answers each call through a StateHolder. Events go out as maps posted to the main looper by
 * emit. startMicrophone opens an AudioRecord at the configured rate, attaches a NoiseSuppressor to
 * its session and starts a MicLevelTask thread. releaseMicrophone undoes that and also stops the
 * track player and the encoder. The gain, volume and mute fields are volatile, so updates made
 * here are visible to other threads without locking. trackState is one ring shared by every
 * TrackPlayer this engine creates, and it is reset under its own monitor.
 */
package audio.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;

import kotlin.ranges.RangesKt;

import app.audio.AudioTask;
import app.audio2.MicLevelTask;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import compat.PermissionChecker;

import channel.MethodCall;
import channel.StateHolder;

import plugin.MethodHandler;
import plugin.ResultCallback;
import plugin.StreamHandler;

/**
 * Microphone capture with a level meter, music track playback and AAC
 * encoding, controlled through method calls.
 */
public final class AudioEngine implements StreamHandler, MethodHandler {
    public final Context context;
    /**
     * Set only once recording is confirmed. releaseMicrophone clears it first, so startMicrophone
     * and getStatus see the microphone as stopped while teardown runs.
     */
    public final AtomicBoolean micRunning;
    public final Handler mainHandler;
    public ResultCallback eventSink;
    public AudioRecord recorder;
    public NoiseSuppressor noiseSuppressor;
    public Thread captureThread;
    public TrackPlayer player;
    public AacEncoder encoder;
    /**
     * After initialize this holds only 44100 or 48000. The recorder, the encoder and each new
     * TrackPlayer read it when they are created, so it must be set before those start.
     */
    public int sampleRate = 48000;
    /**
     * Holds the recorder's session while the microphone is open. releaseMicrophone sets it to
     * AUDIO_SESSION_ID_GENERATE, which updateNoiseSuppression treats as having no session.
     */
    public int audioSessionId = 0;
    public volatile float micVolume = 1f;
    public volatile float micGain = 1f;
    public volatile float musicVolume = 0.7f;
    public volatile float trackGain = 1f;
    public volatile boolean micMuted = false;
    public volatile boolean musicMuted = false;
    public volatile boolean noiseSuppressionEnabled = true;
    public volatile double micLevel = 0;

    /**
     * Shared across track reloads. TrackPlayer.stopPlayback and loadTrack both reset its indices
     * while holding its monitor.
     */
    public final SampleRing trackState;

    public AudioEngine(Context context) {
        this.context = context;
        micRunning = new AtomicBoolean(false);
        mainHandler = new Handler(Looper.getMainLooper());
        trackState = new SampleRing(4);
    }

    /**
     * Releases any existing suppressor before deciding, so repeated calls never hold two. The
     * field stays null when suppression is off, there is no session, the effect is unavailable or
     * create returns null, and setNoiseSuppression and getStatus report that null as disabled.
     */
    public void updateNoiseSuppression() {
        if (noiseSuppressor != null) {
            noiseSuppressor.release();
        }
        noiseSuppressor = null;
        if (!noiseSuppressionEnabled || audioSessionId == AudioManager.AUDIO_SESSION_ID_GENERATE)
            return;
        if (NoiseSuppressor.isAvailable()) {
            NoiseSuppressor created = NoiseSuppressor.create(audioSessionId);
            if (created != null) {
                created.setEnabled(true);
            }
            noiseSuppressor = created;
        }
    }

    /** Posts an event to the main thread. */
    public void emit(Map event) {
        // Only queues work on the main looper and returns at once, so any thread can call it;
        // events are handled in the order they were posted.
        mainHandler.post(new AudioTask(this, event, 15));
    }

    /** Stops the track, the encoder and the microphone, then emits a zero level. */
    public void releaseMicrophone() {
        // Cleared before any teardown, so the engine reports not running while resources are being
        // released.
        micRunning.set(false);
        if (player != null) player.stopPlayback();
        player = null;
        try {
            // Draining first lets pending frames still reach the sink. The codec is released in
            // finally even if drain or stop throws, and any error is swallowed so microphone
            // teardown continues.
            if (encoder != null) {
                try {
                    encoder.drainOutput();
                    encoder.codec.stop();
                } finally {
                    encoder.codec.release();
                }
            }
        } catch (Throwable ignored) {
        }
        encoder = null;
        try {
            // The recorder is stopped first and released only after the join. The join waits at
            // most 500 ms, and an interrupt during it is restored on the calling thread rather
            // than thrown.
            if (recorder != null) recorder.stop();
        } catch (Throwable ignored) {
        }
        try {
            if (captureThread != null) captureThread.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        captureThread = null;
        if (noiseSuppressor != null) noiseSuppressor.release();
        noiseSuppressor = null;
        if (recorder != null) recorder.release();
        recorder = null;
        audioSessionId = AudioManager.AUDIO_SESSION_ID_GENERATE;
        micLevel = 0.0;
        // A zero level is emitted after every release, including a failed start, so listeners can
        // reset their meters.
        emit(MapsKt.mapOf(
                new Pair("type", "level"),
                new Pair("mic", 0.0),
                new Pair("peak", 0.0)
        ));
    }

    /** Applies the effective music volume to the current track. */
    public void applyVolume() {
        // Volume times gain is clamped to 0..1: 0.7 × 2.0 = 1.4 becomes 1.0. Mute forces 0
        // whatever the other two are.
        float effective = musicMuted ? 0f : RangesKt.coerceIn(musicVolume * trackGain, 0f, 1f);
        // The player is read once into a local, so a concurrent replacement of the field cannot
        // null it between the check and the use.
        final TrackPlayer p = player;
        if (p == null) return;
        p.volume = RangesKt.coerceIn(effective, 0f, 1f);
        try {
            if (p.audioTrack != null) p.audioTrack.setVolume(p.volume);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public final void onCancel() {
        eventSink = null;
    }

    @Override
    public final void onListen(final ResultCallback events) {
        eventSink = events;
    }

    @Override
    public final void onMethodCall(final MethodCall call, final StateHolder result) {
        // Throws NullPointerException on a null call before any state changes.
        call.getClass();
        switch (call.method) {
            case "initialize": {
                final Integer sr = (Integer) call.argument("sampleRate");
                // Any rate other than exactly 44100, including a missing one, becomes 48000;
                // 16000, for example, gives 48000. Only recorders, encoders and players created
                // afterwards use the new rate.
                sampleRate = ((sr != null) ? sr : 48000) == 44100 ? 44100 : 48000;
                result.success(null);
                return;
            }

            case "setMicVolume": {
                final Double v = (Double) call.argument("value");
                // Clamped to 0..1 with a default of 1, so 1.5 becomes 1.0.
                micVolume = (float) RangesKt.coerceIn((v != null) ? v : 1.0, 0.0, 1.0);
                result.success(null);
                return;
            }

            case "startMicrophone": {
                // A second start while running succeeds without reopening the recorder.
                if (micRunning.get()) {
                    result.success(null);
                    return;
                }
                if (PermissionChecker.checkSelfPermission(
                        context,
                        android.Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    result.error(
                            "microphone_permission_denied",
                            "Microphone permission denied",
                            null);
                    return;
                }
                int bufferSize = AudioRecord.getMinBufferSize(
                        sampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                if (bufferSize <= 0) {
                    result.error(
                            "microphone_unavailable",
                            "Could not determine microphone buffer size",
                            null);
                    return;
                }
                // Doubles the platform minimum, with a floor of 4096 bytes: a minimum of 3840
                // gives 7680, while 1024 gives 2048 and is raised to 4096.
                bufferSize = Math.max(4096, bufferSize * 2);
                try {
                    AudioRecord record = new AudioRecord(
                            MediaRecorder.AudioSource.VOICE_RECOGNITION,
                            sampleRate,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            bufferSize);
                    if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                        // The failed recorder is released here directly, because it has not been
                        // stored in recorder, where releaseMicrophone would find it.
                        record.release();
                        result.error(
                                "microphone_unavailable",
                                "Could not initialize microphone",
                                null);
                        return;
                    }
                    // Stored before recording starts so that releaseMicrophone, on any later
                    // failure, releases this recorder and its suppressor.
                    recorder = record;
                    audioSessionId = record.getAudioSessionId();
                    // The suppressor needs the session ID, so it is attached after the recorder
                    // exists and before recording starts.
                    updateNoiseSuppression();
                    record.startRecording();
                    if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        releaseMicrophone();
                        result.error(
                                "microphone_unavailable",
                                "Could not start microphone",
                                null);
                        return;
                    }
                    // Set only after the recording state is confirmed, and before the capture
                    // thread starts.
                    micRunning.set(true);
                    captureThread = new Thread(
                            new MicLevelTask(this, record, bufferSize),
                            "PrimeMicCapture"
                    );
                    captureThread.setPriority(Thread.MAX_PRIORITY);
                    captureThread.start();
                    emit(MapsKt.mapOf(
                            new Pair("type", "microphone"),
                            new Pair("running", true),
                            new Pair("sampleRate", sampleRate)
                    ));
                    result.success(null);
                } catch (SecurityException e) {
                    releaseMicrophone();
                    result.error(
                            "microphone_permission_denied",
                            "Microphone permission denied",
                            null);
                } catch (Throwable e) {
                    releaseMicrophone();
                    result.error(
                            "microphone_unavailable",
                            "Could not access microphone",
                            null);
                }
                return;
            }

            case "stopMicrophone": {
                releaseMicrophone();
                result.success(null);
                return;
            }

            case "setMicGain": {
                final Double v = (Double) call.argument("value");
                // Unlike the 0..1 volume controls, gain allows amplification up to 4x; a missing
                // value means 1.
                micGain = (float) RangesKt.coerceIn((v != null) ? v : 1.0, 0.0, 4.0);
                result.success(null);
                return;
            }

            case "setMicMute": {
                final Boolean m = (Boolean) call.argument("muted");
                micMuted = (m != null) && m;
                result.success(null);
                return;
            }

            case "setNoiseSuppression": {
                final Boolean e = (Boolean) call.argument("enabled");
                noiseSuppressionEnabled = (e != null) && e;
                updateNoiseSuppression();
                // Reports whether suppression is actually active. This is false when no microphone
                // session exists, even if enabled was true.
                result.success(noiseSuppressor != null && noiseSuppressor.getEnabled());
                return;
            }

            case "setMusicVolume": {
                final Double v = (Double) call.argument("value");
                musicVolume = (float) RangesKt.coerceIn((v != null) ? v : 0.7, 0.0, 1.0);
                applyVolume();
                result.success(null);
                return;
            }

            case "setTrackGain": {
                final Double v = (Double) call.argument("value");
                trackGain = (float) RangesKt.coerceIn((v != null) ? v : 1.0, 0.0, 4.0);
                applyVolume();
                result.success(null);
                return;
            }

            case "setMusicMute": {
                final Boolean m = (Boolean) call.argument("muted");
                musicMuted = (m != null) && m;
                applyVolume();
                result.success(null);
                return;
            }

            case "loadTrack": {
                final String path = (String) call.argument("path");
                if (path == null) {
                    result.error("invalid_track", "Track path is missing", null);
                    return;
                }
                // The previous player is stopped first. The new player receives the same
                // trackState ring object.
                final TrackPlayer old = player;
                if (old != null) old.stopPlayback();
                final TrackPlayer p = new TrackPlayer(
                        sampleRate,
                        trackState,
                        new TrackEndedListener(this),
                        new DecoderEventSink(this, 1));
                player = p;
                // Uses the same effective volume as applyVolume, so a new track starts with the
                // current volume, gain and mute settings.
                p.volume = RangesKt.coerceIn(musicMuted ? 0f : RangesKt.coerceIn(musicVolume
                 * trackGain, 0f, 1f), 0f, 1f);
                try {
                    if (p.audioTrack != null) p.audioTrack.setVolume(p.volume);
                } catch (Throwable ignored) {
                }
                // stopPlayback clears running and resets the ring, so running and paused are set
                // after it. The decoder thread then starts with running true and an empty ring.
                p.stopPlayback();
                synchronized (trackState) {
                    trackState.readIndex = 0;
                    trackState.size = 0;
                    trackState.writeIndex = 0;
                }
                p.running.set(true);
                p.paused = false;
                p.thread = new Thread(new AudioTask(p, path, 14), "PrimeMusicDecoder");
                p.thread.start();
                result.success(null);
                return;
            }

            case "playTrack": {
                final TrackPlayer p = player;
                // With no player this does nothing and still succeeds. paused is cleared even when
                // no AudioTrack exists yet.
                if (p != null) {
                    p.paused = false;
                    try {
                        if (p.audioTrack != null) p.audioTrack.play();
                    } catch (Throwable ignored) {
                    }
                }
                result.success(null);
                return;
            }

            case "pauseTrack": {
                final TrackPlayer p = player;
                if (p != null) {
                    // Sets the pause flag and pauses any existing AudioTrack. Errors from pause
                    // are ignored, and the call always succeeds.
                    p.paused = true;
                    try {
                        if (p.audioTrack != null) p.audioTrack.pause();
                    } catch (Throwable ignored) {
                    }
                }
                result.success(null);
                return;
            }

            case "startAacEncoder": {
                try {
                    // An existing encoder is drained, stopped and released before the new one is
                    // built. Any failure, including creating the codec, is reported as
                    // encoder_failed.
                    final AacEncoder old = encoder;
                    if (old != null) {
                        try {
                            old.drainOutput();
                            old.codec.stop();
                        } finally {
                            old.codec.release();
                        }
                    }
                    final Integer b = (Integer) call.argument("bitrate");
                    encoder = new AacEncoder(
                            sampleRate,
                            (b != null) ? b : 128,
                            new DecoderEventSink(this, 0));
                    result.success(null);
                } catch (Throwable e) {
                    result.error("encoder_failed", "AAC encoder failed", null);
                }
                return;
            }

            case "stopEncoder": {
                try {
                    final AacEncoder old = encoder;
                    if (old != null) {
                        try {
                            old.drainOutput();
                            old.codec.stop();
                        } finally {
                            old.codec.release();
                        }
                    }
                } catch (Throwable ignored) {
                }
                // Cleared even if draining or releasing failed, so the next startAacEncoder
                // creates a new encoder.
                encoder = null;
                result.success(null);
                return;
            }

            case "getStatus": {
                // noiseSuppressionAvailable is what the device supports. noiseSuppressionEnabled
                // is the live suppressor state, not the stored preference.
                result.success(MapsKt.mapOf(
                        new Pair("microphoneRunning", micRunning.get()),
                        new Pair("sampleRate", sampleRate),
                        new Pair("audioSessionId", audioSessionId),
                        new Pair("micLevel", micLevel),
                        new Pair("noiseSuppressionAvailable",
                                NoiseSuppressor.isAvailable()),
                        new Pair(
                                "noiseSuppressionEnabled",
                                noiseSuppressor != null && noiseSuppressor.getEnabled())
                ));
                return;
            }
        }
        // Reached only for unmatched method names, because every case returns.
        result.notImplemented();
    }
}
