package loading;

import binding.ServiceBinder;

/** Stand-in for the media-player library's loader task, bound to its owner. */
public final class LoaderTask {
    public final ServiceBinder binder;

    public LoaderTask(ServiceBinder binder) {
        this.binder = binder;
    }
}
