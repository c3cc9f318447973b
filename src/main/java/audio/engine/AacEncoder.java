/*
 * Configures a mono AAC-LC MediaCodec encoder and turns each encoded frame it outputs into a
 * packet with a 7-byte ADTS header, which it passes to the sink. The constructor clamps the
 * bitrate, then configures and starts the codec. drainOutput collects whatever output is ready
 * without waiting. AudioEngine drains it before stopping and releasing the codec.
 */
package audio.engine;

import kotlin.ranges.RangesKt;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;

/** Wraps [android.media.MediaCodec] as an AAC-LC (ADTS) encoder. */
public final class AacEncoder {
    public final MediaCodec codec;
    public final int sampleRate;
    public final DecoderEventSink sink;
    public long presentationTimeUs = 0;

    public AacEncoder(int sampleRate, int bitrateKbps, DecoderEventSink sink) throws IOException {
        this.sampleRate = sampleRate;
        this.sink = sink;

        codec = Objects.requireNonNull(MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC));
        MediaFormat format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                sampleRate,
                1);
        format.setInteger(
                MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(
                MediaFormat.KEY_BIT_RATE,
                RangesKt.coerceIn(bitrateKbps, 64, 256) * 1000);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024);

        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    public void drainOutput() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            // A zero timeout never blocks, and any negative result ends the loop, so one call
            // empties only the frames that are ready now.
            int index = codec.dequeueOutputBuffer(info, 0);
            if (index >= 0) {
                // Empty and codec-config buffers are skipped but still released below, so only
                // real audio frames reach the sink.
                if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    ByteBuffer outputBuffer = codec.getOutputBuffer(index);
                    assert outputBuffer != null;
                    outputBuffer.position(info.offset);
                    outputBuffer.limit(info.offset + info.size);
                    // Prepend an ADTS header for this raw AAC frame.
                    int aacLength = info.size;
                    byte[] packet = new byte[aacLength + 7];
                    // This is the ADTS sampling-frequency index: 4 for 44.1 kHz, and 3, the 48 kHz
                    // index, for every other rate.
                    int freqIdx = (sampleRate == 44_100) ? 4 : 3;
                    packet[0] = (byte) 0xFF;
                    packet[1] = (byte) 0xF1;
                    packet[2] = (byte) (0x40 | (freqIdx << 2) | 0x00);
                    // The 13-bit frame length counts the header, and its bits are spread over
                    // three bytes. For 200 AAC bytes the length is 207: byte 3 gets 207>>11 = 0,
                    // byte 4 gets 207>>3 = 25, and byte 5 gets (207&7)<<5 = 224 ORed with 0x1F.
                    packet[3] = (byte) (0x40 | ((packet.length >> 11) & 0x03));
                    packet[4] = (byte) ((packet.length >> 3) & 0xFF);
                    packet[5] = (byte) (((packet.length & 0x07) << 5) | 0x1F);
                    packet[6] = (byte) 0xFC;
                    outputBuffer.get(packet, 7, aacLength);
                    sink.invoke(packet);
                }
                // Every dequeued buffer is returned to the codec, including skipped ones, so the
                // codec does not run out of output buffers.
                codec.releaseOutputBuffer(index, false);
            } else {
                return;
            }
        }
    }
}
