/*
 * Mutable public state that the event tasks and the flush read and update in place, one holder per
 * registered listener.
 */
package app.audio2;

import flags.EventFlags;

/** One listener of a ListenerSet with the flags of the events told to it since the last flush. */
public final class ListenerHolder {
    public final Object listener;
    public EventFlags flagsBuilder = new EventFlags();
    public boolean released;
    public boolean needsIterationFinishedEvent;

    public ListenerHolder(Object listener) {
        this.listener = listener;
    }
}
