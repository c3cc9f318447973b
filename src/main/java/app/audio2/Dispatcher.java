/*
 * Implementations carry one event and apply it to whichever listener is passed.
 */
package app.audio2;

/** One event, told to one listener. */
public interface Dispatcher {
    void dispatch(Object listener);
}
