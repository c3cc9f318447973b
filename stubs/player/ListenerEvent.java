package player;

import app.audio2.Dispatcher;
import listeners.EventListener;
import timeline.SessionHolder;

/** Stand-in for the media-player library's event that tells a listener of a session. */
public final class ListenerEvent implements Dispatcher {
    public static final int EVENT_SESSION = 25;

    public final SessionHolder session;

    public ListenerEvent(SessionHolder session) {
        this.session = session;
    }

    @Override
    public void dispatch(Object listener) {
        ((EventListener) listener).onEvent(EVENT_SESSION, session);
    }
}
