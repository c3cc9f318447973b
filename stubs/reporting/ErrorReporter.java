package reporting;

import app.audio2.Dispatcher;
import listeners.EventListener;

/** Stand-in for the media-player library's analytics event with no payload. */
public final class ErrorReporter implements Dispatcher {
    public final int event;

    public ErrorReporter(int event) {
        this.event = event;
    }

    @Override
    public void dispatch(Object listener) {
        ((EventListener) listener).onEvent(event, null);
    }
}
