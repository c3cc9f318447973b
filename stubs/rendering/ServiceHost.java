package rendering;

import renderer.PlayerHolder;

/** Stand-in for the media-player library's service host with its event dispatcher. */
public final class ServiceHost {
    public final PlayerHolder eventDispatcher;

    public ServiceHost(PlayerHolder eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }
}
