/*
 * Runs MainActivity under Robolectric with a WAV file as its microphone, sends the engine the
 * calls written in the calls property as the UI layer would, and counts or prints what comes back.
 * The order matters: the mic source is installed before the activity is built, RECORD_AUDIO is
 * granted, events are subscribed to, and then each call is sent and the main looper idled. After
 * waiting up to five seconds for trackEnded, the activity is torn down and the level and encoded
 * totals are printed.
 */
package za.co.bribevex.primebroadcaster;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaFormat;
import android.os.Looper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import channel.MethodCall;
import channel.StateHolder;

/**
 * The start: runs MainActivity under Robolectric and plays the hosts that are not here. The
 * microphone hears the WAV file named by -Dmic; the UI layer sends the calls of -Dcalls
 * ("method key=value ...; method ..."), and each WAV that loadTrack names is the track's PCM.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Written only by event and printed when run ends; trackEnded also stops the wait loop early.
     */
    int levels, encoded, encodedBytes;
    double lastMic, lastMusic, lastPeak, maxMic, maxMusic, maxPeak;
    String firstHeader;
    boolean trackEnded;

    /** The format fields and 16-bit samples of a PCM WAV file. */
    static final class Wav {
        int rate, channels;
        byte[] pcm;

        Wav(String path) throws IOException {
            ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path)))
                    .order(ByteOrder.LITTLE_ENDIAN);
            in.position(12);
            while (in.remaining() >= 8) {
                String id = new String(new byte[] {in.get(), in.get(), in.get(), in.get()});
                int size = in.getInt();
                if (id.equals("fmt ")) {
                    // Absolute reads leave the position at the start of the fmt body, so the skip
                    // below still passes the whole chunk.
                    channels = in.getShort(in.position() + 2);
                    rate = in.getInt(in.position() + 4);
                } else if (id.equals("data")) {
                    // A declared size that runs past the end of a cut-off file yields only the
                    // bytes present.
                    pcm = new byte[Math.min(size, in.remaining())];
                    in.get(pcm);
                    return;
                }
                // Odd-sized chunks carry one pad byte, so a 17-byte chunk advances 18.
                in.position(in.position() + size + (size & 1));
            }
            throw new IOException(path + " holds no PCM data");
        }
    }

    @Test
    public void run() throws Exception {
        Wav mic = new Wav(System.getProperty("mic"));
        ShortBufferSource heard = new ShortBufferSource(mic);
        // Installed before the activity is built, so any AudioRecord it creates reads from heard.
        ShadowAudioRecord.setSourceProvider(record -> heard);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        activity.requestPermission(Manifest.permission.RECORD_AUDIO, 1, new state.StateHolder() {
            public void emit(boolean granted) {
                System.out.println("permission RECORD_AUDIO: " + granted);
            }

            public void onValue(Object value) {
            }

            public void onEvent(String code, String message, Object details) {
            }

            public void onPending() {
            }
        });
        // Granting in the shadow first makes context permission checks agree with the result code
        // 0 (PERMISSION_GRANTED) delivered below.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {0});

        activity.engine.onListen(this::event);
        // Without the calls property, only getStatus is sent.
        for (String text : System.getProperty("calls", "getStatus").split(";")) {
            String[] words = text.trim().split("\\s+");
            Map<String, Object> arguments = new LinkedHashMap<>();
            for (int i = 1; i < words.length; i++) {
                // Every word after the method needs an '=', and only the first one splits, so
                // name=a=b gives the value a=b.
                String[] pair = words[i].split("=", 2);
                arguments.put(pair[0], value(pair[1]));
            }
            // Registered before the call so the engine can open the path as a raw audio track.
            if (words[0].equals("loadTrack") && arguments.get("path") instanceof String) {
                addTrack((String) arguments.get("path"));
            }
            System.out.println("call " + words[0] + " " + arguments);
            activity.engine.onMethodCall(new MethodCall(words[0], arguments), reply(words[0]));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Waits at most 5000 ms, idling every 20 ms so work posted to the main looper from other
        // threads runs.
        long end = System.currentTimeMillis() + 5000;
        while (!trackEnded && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.printf("level events: %d; mic last %.3f max %.3f; music last %.3f max %.3f;"
                        + " peak last %.3f max %.3f%n", levels, lastMic, maxMic, lastMusic, maxMusic,
                lastPeak, maxPeak);
        System.out.println("encoded events: " + encoded + ", " + encodedBytes + " bytes"
                + (firstHeader == null ? "" : ", first header " + firstHeader));
    }

    /**
     * Types a value: 12 becomes Integer, .5 Double and true Boolean, while 1. and 1e3 stay
     * Strings; a number too large for an int throws NumberFormatException.
     */
    static Object value(String text) {
        if (text.matches("-?\\d+")) return Integer.valueOf(text);
        if (text.matches("-?\\d*\\.\\d+")) return Double.valueOf(text);
        if (text.equals("true") || text.equals("false")) return Boolean.valueOf(text);
        return text;
    }

    /**
     * A file that fails to parse is only reported, and the loadTrack call is still sent.
     */
    static void addTrack(String path) {
        try {
            Wav track = new Wav(path);
            MediaFormat format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_RAW, track.rate, track.channels);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, track.pcm);
        } catch (IOException e) {
            System.out.println("track " + path + " is not a PCM WAV file: " + e.getMessage());
        }
    }

    static StateHolder reply(String method) {
        return new StateHolder() {
            public void success(Object result) {
                System.out.println("reply " + method + ": " + result);
            }

            public void error(String code, String message, Object details) {
                System.out.println("reply " + method + ": error " + code + " (" + message + ")");
            }

            public void notImplemented() {
                System.out.println("reply " + method + ": not implemented");
            }
        };
    }

    /**
     * mic and peak must be Double, a missing music counts as 0.0, and all maxima start at 0.
     */
    void event(Map event) {
        Object type = event.get("type");
        if ("level".equals(type)) {
            levels++;
            lastMic = (Double) event.get("mic");
            lastMusic = event.containsKey("music") ? (Double) event.get("music") : 0.0;
            lastPeak = (Double) event.get("peak");
            maxMic = Math.max(maxMic, lastMic);
            maxMusic = Math.max(maxMusic, lastMusic);
            maxPeak = Math.max(maxPeak, lastPeak);
        } else if ("encoded".equals(type)) {
            byte[] packet = (byte[]) event.get("data");
            encoded++;
            encodedBytes += packet.length;
            // Keeps the first seven bytes of the first packet as hex, so that packet must hold at
            // least seven bytes.
            if (firstHeader == null) {
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < 7; i++) hex.append(String.format("%02X", packet[i]));
                firstHeader = hex.toString();
            }
        } else {
            // The flag stays set once seen; events of other types are also printed.
            trackEnded |= "trackEnded".equals(type);
            System.out.println("event " + event);
        }
    }

    /** The microphone: the WAV's samples, mixed to mono, looped and paced in real time. */
    static final class ShortBufferSource implements ShadowAudioRecord.AudioRecordSource {
        final short[] samples;
        int next;

        ShortBufferSource(Wav wav) {
            ByteBuffer pcm = ByteBuffer.wrap(wav.pcm).order(ByteOrder.LITTLE_ENDIAN);
            // One sample per frame, so a trailing partial frame is dropped.
            samples = new short[wav.pcm.length / 2 / wav.channels];
            for (int i = 0; i < samples.length; i++) {
                int sum = 0;
                for (int c = 0; c < wav.channels; c++) sum += pcm.getShort();
                // Summed in an int so nothing overflows: 32767 and 32767 give 32767, and 1000 and
                // -3 give 997 / 2 = 498.
                samples[i] = (short) (sum / wav.channels);
            }
        }

        /**
         * Ignores blocking and always returns size, wrapping next so the WAV loops; an empty WAV
         * makes the modulo throw ArithmeticException.
         */
        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++) {
                buffer[offset + i] = samples[next];
                next = (next + 1) % samples.length;
            }
            try {
                // Paced as 48000 samples a second whatever the WAV's own rate: 960 samples sleep
                // 20 ms, and fewer than 48 sleep 0 ms.
                Thread.sleep(size * 1000L / 48000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }
}
