package plugin;

/** Stand-in for the UI engine's event stream handler. */
public interface StreamHandler {
    void onListen(ResultCallback events);

    void onCancel();
}
