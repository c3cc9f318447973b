package channel;

/** Stand-in for the UI engine's reply sink that may be called from any thread. */
public interface EventSink {
    void postPending();

    void postEvent(String code, String message, Object details);

    void postValue(Object value);
}
