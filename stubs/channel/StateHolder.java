package channel;

/** Stand-in for the UI engine's reply to one method call. */
public interface StateHolder {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
