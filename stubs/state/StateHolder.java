package state;

import event.EventSink;

/** Stand-in for the UI engine's reply that MainThreadDispatcher forwards to. */
public interface StateHolder extends EventSink {
    void onValue(Object value);

    void onEvent(String code, String message, Object details);

    void onPending();
}
