package androidx.lifecycle;

import app.audio.MainThreadDispatcher;

import state.StateHolder;

/** Tells a reply that its call is pending: kind 1 holds the reply, kind 3 its dispatcher. */
public final class p_2 implements Runnable {
    public final Object target;
    public final int kind;

    public p_2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                ((StateHolder) target).onPending();
                return;
            default:
                ((MainThreadDispatcher) target).dispatcher.onPending();
        }
    }
}
