package state;

import java.util.Set;

/** Stand-in for the media-player library's set of event flags gathered in one iteration. */
public final class EventSnapshot {
    public final Set<Integer> flags;

    public EventSnapshot(Set<Integer> flags) {
        this.flags = flags;
    }
}
