package flags;

import java.util.LinkedHashSet;
import java.util.Set;

import state.EventSnapshot;

/** Stand-in for the media-player library's builder of event flags. */
public final class EventFlags {
    private final Set<Integer> flags = new LinkedHashSet<>();

    public void add(int flag) {
        flags.add(flag);
    }

    public EventSnapshot build() {
        return new EventSnapshot(new LinkedHashSet<>(flags));
    }
}
