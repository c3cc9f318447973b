package plugin;

import channel.MethodCall;
import channel.StateHolder;

/** Stand-in for the UI engine's method call handler. */
public interface MethodHandler {
    void onMethodCall(MethodCall call, StateHolder result);
}
