/*
 * Turns Function1 callbacks into engine events. Kind 0 wraps encoded packet bytes as an encoded
 * event, and every other kind wraps a message string as a track_decode error. AudioEngine passes 0
 * to the AAC encoder and 1 to track players.
 */
package audio.engine;

import kotlin.Pair;

import kotlin.Unit;

import kotlin.collections.MapsKt;

import kotlin.jvm.functions.Function1;

public final class DecoderEventSink implements Function1 {
    public final int kind;
    public final AudioEngine engine;

    public DecoderEventSink(AudioEngine engine, int kind) {
        this.kind = kind;
        this.engine = engine;
    }

    @Override
    public final Object invoke(final Object p1) {
        switch (kind) {
            case 0: {
                final byte[] p = (byte[]) p1;
                // Throws NullPointerException on a null payload before anything is emitted.
                p.getClass();
                engine.emit(MapsKt.mapOf(
                        new Pair("type", "encoded"),
                        new Pair("data", p)
                ));
                break;
            }

            default: {
                final String p = (String) p1;
                p.getClass();
                engine.emit(MapsKt.mapOf(
                        new Pair("type", "error"),
                        new Pair("code", "track_decode"),
                        new Pair("message", p)
                ));
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
