package event;

/** Stand-in for the UI engine's waiter for a permission result. */
public interface EventSink {
    void emit(boolean granted);
}
