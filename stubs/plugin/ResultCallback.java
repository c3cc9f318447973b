package plugin;

import channel.StateListener;

/** Stand-in for the UI engine's event stream sink, the same thing as channel.StateListener. */
public interface ResultCallback extends StateListener {
}
