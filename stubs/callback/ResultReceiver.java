package callback;

/** Stand-in for a consumer of a result. */
public interface ResultReceiver {
    void accept(Object result);
}
