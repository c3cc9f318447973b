package channel;

import java.util.Map;

/** Stand-in for the UI engine's event stream sink. */
public interface StateListener {
    void onStateChanged(Map event);
}
