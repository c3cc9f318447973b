package rendering;

import listeners.EventListener;
import renderer.PlayerHolder;

/** Stand-in for the media-player library's call that tells the player's listeners of a change. */
public final class ListenerCall implements Runnable {
    public final PlayerHolder dispatcher;
    public final ChangeRequest request;
    public final int event;

    public ListenerCall(PlayerHolder dispatcher, ChangeRequest request, int event) {
        this.dispatcher = dispatcher;
        this.request = request;
        this.event = event;
    }

    @Override
    public void run() {
        dispatcher.playerListener.player.listeners.sendEvent(-1,
                listener -> ((EventListener) listener).onEvent(event, request));
    }
}
