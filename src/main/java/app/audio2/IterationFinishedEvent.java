/*
 * The flags passed are those gathered for that listener during the flush.
 */
package app.audio2;

import state.EventSnapshot;

/** Called on each marked listener once a flush has told it every queued event. */
public interface IterationFinishedEvent {
    void invoke(Object listener, EventSnapshot flags);
}
