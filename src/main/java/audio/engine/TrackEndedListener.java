/*
 * When invoked, emits a single trackEnded event through the engine's main-thread emit. loadTrack
 * gives one to each TrackPlayer.
 */
package audio.engine;

import kotlin.Unit;

import java.util.Collections;
import java.util.Map;

import kotlin.jvm.functions.Function0;

public final class TrackEndedListener implements Function0 {
    public final AudioEngine engine;

    public TrackEndedListener(AudioEngine engine) {
        this.engine = engine;
    }

    @Override
    public final Object invoke() {
        Map map = Collections.singletonMap("type", "trackEnded");
        map.getClass();
        engine.emit(map);
        return Unit.INSTANCE;
    }
}
