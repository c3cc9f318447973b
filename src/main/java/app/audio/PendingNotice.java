/*
 * Calls onPending on a reply when run, directly for kind 1 and otherwise through the dispatcher
 * field of the given MainThreadDispatcher.
 */
package app.audio;

import state.StateHolder;

/** Tells a reply that its call is pending: kind 1 holds the reply, kind 3 its dispatcher. */
public final class PendingNotice implements Runnable {
    public final Object target;
    public final int kind;

    public PendingNotice(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                ((StateHolder) target).onPending();
                return;
            // Every kind but 1 lands here, not only kind 3.
            default:
                ((MainThreadDispatcher) target).dispatcher.onPending();
        }
    }
}
