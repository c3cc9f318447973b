/*
 * Robolectric tests that drive the audio engine through its method-call entry point and watch the
 * events it emits on the main looper. A fake microphone sleeps 5 ms per read and returns the
 * constant sample heard, or -6 once deviceGone is set, so levels are predictable and capture can
 * be ended from the test. The call helper builds the argument map, collects the single reply and
 * idles the looper. The await helper polls events while idling, because capture runs on other
 * threads. Tests cover initialization, microphone permission and metering, gain and mute, track
 * decoding and mixing, AAC encoding and cancellation.
 */
package audio.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaFormat;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import channel.MethodCall;
import channel.StateHolder;
import za.co.bribevex.primebroadcaster.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {
    MainActivity activity;
    AudioEngine engine;
    final List<Map> events = new ArrayList<>();
    /**
     * Volatile because the capture thread reads these while the test thread changes them.
     */
    volatile short heard = 1000;
    volatile boolean deviceGone;

    @Before
    public void setUp() {
        // Installed before the activity is built, so the engine's recorder reads from this fake
        // source.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    // Pacing the reads keeps the capture loop from spinning.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Returning -6 makes the engine report microphone_device_lost and stop, as the
                // microphone test expects.
                if (deviceGone) return -6;
                Arrays.fill(buffer, offset, offset + size, heard);
                return size;
            }
        });
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = activity.engine;
        engine.onListen(event -> {
            // Every event must arrive on the main looper.
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            events.add(event);
        });
    }

    /** The reply: the value, "error:" and the code, or "notImplemented". */
    Object call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Object[] reply = new Object[1];
        engine.onMethodCall(new MethodCall(method, arguments), new StateHolder() {
            public void success(Object result) {
                reply[0] = result;
            }

            public void error(String code, String message, Object details) {
                reply[0] = "error:" + code;
            }

            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        // Replies may be posted, so the looper is idled before the reply is read; null means
        // success with no value.
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    /** Delivers events until one matches, and returns it. */
    Map await(Predicate<Map> wanted) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, before failing.
        for (int turn = 0; turn < 500; turn++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Map event : events) {
                if (wanted.test(event)) return event;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no such event in " + events);
    }

    Map level(double mic) throws InterruptedException {
        events.clear();
        // Matches a level event whose mic value is within 0.001 of the expected one; clearing
        // first skips stale events.
        return await(e -> "level".equals(e.get("type")) && Math.abs((Double) e.get("mic") - mic) < 1e-3);
    }

    void startMicrophone() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertNull(call("startMicrophone"));
    }

    @Test
    public void initializeKeeps44100AndFallsBackTo48000() {
        // 44100 is kept, 32000 falls back to 48000, and initialize with no rate gives 48000 even
        // after 44100.
        assertNull(call("initialize", "sampleRate", 44100));
        assertEquals(44100, ((Map) call("getStatus")).get("sampleRate"));
        call("initialize", "sampleRate", 32000);
        assertEquals(48000, ((Map) call("getStatus")).get("sampleRate"));
        call("initialize", "sampleRate", 44100);
        call("initialize");
        assertEquals(48000, ((Map) call("getStatus")).get("sampleRate"));
    }

    @Test
    public void startMicrophoneNeedsPermissionThenMetersWhatItHears() throws Exception {
        // Without the permission the call fails with this code.
        assertEquals("error:microphone_permission_denied", call("startMicrophone"));
        startMicrophone();
        Map started = await(e -> "microphone".equals(e.get("type")));
        assertEquals(true, started.get("running"));
        assertEquals(48000, started.get("sampleRate"));
        // 1000 of 32768 is an RMS of 0.0305, which reads as its square root.
        Map level = level(Math.sqrt(1000 / 32768.0));
        // Peak stays linear: for a constant signal it equals the RMS, 1000/32768.
        assertEquals(1000 / 32768.0, (Double) level.get("peak"), 1e-9);
        // Starting again while running still succeeds.
        assertNull(call("startMicrophone"));
        Map status = (Map) call("getStatus");
        // Status keys come back in this order.
        assertEquals(Arrays.asList("microphoneRunning", "sampleRate", "audioSessionId", "micLevel",
                "noiseSuppressionAvailable", "noiseSuppressionEnabled"), new ArrayList<>(status.keySet()));
        assertEquals(true, status.get("microphoneRunning"));
        assertEquals(Math.sqrt(1000 / 32768.0), (Double) status.get("micLevel"), 1e-3);
        // The reply to enabling noise suppression is false here.
        assertEquals(false, call("setNoiseSuppression", "enabled", true));

        // From now on every read fails, so the engine reports the loss and then a stopped event.
        deviceGone = true;
        await(e -> "microphone_device_lost".equals(e.get("code")));
        Map stopped = await(e -> "microphone".equals(e.get("type")) && e.get("running").equals(false));
        // The stopped event holds only type and running.
        assertEquals(2, stopped.size());
    }

    @Test
    public void stopMicrophoneEndsCaptureWithZeroLevel() throws Exception {
        startMicrophone();
        level(Math.sqrt(1000 / 32768.0));
        events.clear();
        assertNull(call("stopMicrophone"));
        // Stopping emits one level event with both values zero.
        assertTrue(events.contains(Map.of("type", "level", "mic", 0.0, "peak", 0.0)));
        assertEquals(false, ((Map) call("getStatus")).get("microphoneRunning"));
    }

    @Test
    public void micVolumeGainAndMuteShapeTheMix() throws Exception {
        startMicrophone();
        call("setMicVolume", "value", 5.0);
        call("setMicGain", "value", 10.0);
        // Held to a volume of 1 and a gain of 4: the microphone is heard at 4000.
        assertEquals(4000 / 32768.0, (Double) level(Math.sqrt(4000 / 32768.0)).get("peak"), 1e-9);
        call("setMicVolume", "value", 0.5);
        // Volume 0.5 halves the heard 4000 to 2000.
        level(Math.sqrt(2000 / 32768.0));
        call("setMicMute", "muted", true);
        // Muting gives a peak of exactly zero.
        assertEquals(0.0, level(0).get("peak"));
    }

    @Test
    public void trackIsDecodedResampledPlayedAndMixed() throws Exception {
        // With no path the call fails with invalid_track.
        assertEquals("error:invalid_track", call("loadTrack"));
        // Half a second of stereo at 24 kHz, which the 48 kHz engine doubles.
        short[] frames = new short[12000 * 2];
        // 12000 frames of two channels, each sample 8000, packed below as little-endian 16-bit
        // PCM.
        Arrays.fill(frames, (short) 8000);
        byte[] pcm = new byte[frames.length * 2];
        java.nio.ByteBuffer.wrap(pcm).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(frames);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/music/song.wav"),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 24000, 2), pcm);

        assertNull(call("loadTrack", "path", "/music/song.wav"));
        // Paused right after loading, so trackState.size must stop growing.
        assertNull(call("pauseTrack"));
        TrackPlayer player = engine.player;
        Thread.sleep(100);
        // Sampled twice 200 ms apart, the size must match while paused.
        int held = engine.trackState.size;
        Thread.sleep(200);
        assertEquals(held, engine.trackState.size);
        assertNull(call("playTrack"));
        // Polls for up to 3 s; 24000 is the 12000 source frames doubled.
        for (int turn = 0; turn < 300 && engine.trackState.size < 24000; turn++) Thread.sleep(10);
        assertEquals(24000, engine.trackState.size);

        call("setMusicVolume", "value", 0.5);
        call("setTrackGain", "value", 3.0);
        // Music volume 0.5 with gain 3 reads 1; with gain 1 it reads 0.5.
        assertEquals(1f, player.volume, 0f);
        call("setTrackGain", "value", 1.0);
        assertEquals(0.5f, player.volume, 0f);
        // A silent microphone leaves the mixed music as the only level source.
        heard = 0;
        startMicrophone();
        // The music at 8000 and a volume of 0.5 reads as the root of its RMS.
        level(Math.sqrt(4000 / 32768.0));
        call("setMusicMute", "muted", true);
        // Muting music sets the player volume to 0.
        assertEquals(0f, player.volume, 0f);
        // Playback still runs to the end of the half second.
        await(e -> "trackEnded".equals(e.get("type")));

        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/music/video.mp4"),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16), new byte[16]);
        // A video-only file has no audio to decode, so the failure arrives as an error event with
        // code track_decode.
        call("loadTrack", "path", "/music/video.mp4");
        assertEquals("track_decode", await(e -> "error".equals(e.get("type"))).get("code"));
    }

    @Test
    public void encoderSendsAdtsPacketsUntilStopped() throws Exception {
        startMicrophone();
        // The requested 500 ends up as 256000 in the codec's output format.
        assertNull(call("startAacEncoder", "bitrate", 500));
        assertEquals(256000, engine.encoder.codec.getOutputFormat().getInteger(MediaFormat.KEY_BIT_RATE));
        byte[] packet = (byte[]) await(e -> "encoded".equals(e.get("type"))).get("data");
        // ADTS frame length: 13 bits spread over bytes 3 to 5, which must equal the whole packet
        // including its header.
        int length = ((packet[3] & 3) << 11) | ((packet[4] & 0xFF) << 3) | ((packet[5] & 0xFF) >> 5);
        assertEquals(packet.length, length);
        // The first sync byte is 0xFF.
        assertEquals(0xFF, packet[0] & 0xFF);
        // Bits 2 to 5 of byte 2 hold the ADTS sampling frequency index, which must be 3.
        assertEquals(3, (packet[2] >> 2) & 0xF);
        assertNull(call("stopEncoder"));
        // Stopping drops the encoder reference.
        assertNull(engine.encoder);
        events.clear();
        level(Math.sqrt(1000 / 32768.0));
        level(Math.sqrt(1000 / 32768.0));
        // Across two later level events no encoded packet appears, so encoding really stopped.
        assertTrue(events.stream().noneMatch(e -> "encoded".equals(e.get("type"))));
    }

    @Test
    public void unknownMethodIsNotImplementedAndCancelStopsEvents() {
        // Unknown method names answer notImplemented.
        assertEquals("notImplemented", call("reboot"));
        // After cancel, emitted events reach no listener, even once the looper is idled.
        engine.onCancel();
        engine.emit(Map.of("type", "trackEnded"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
    }
}
