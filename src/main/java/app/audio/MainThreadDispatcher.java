/*
 * Sends values, events and pending notices to a StateHolder by posting runnables to a Handler on
 * the main looper, so the holder is reached on the main thread and not on the caller's thread. The
 * kind picks which runnable codes are posted: 0 uses PendingNotice 1, DeferredCall 0 and AudioTask
 * 0, and any other kind uses 3, 1 and 3.
 */
package app.audio;

import android.os.Handler;
import android.os.Looper;

import java.util.Objects;

import state.StateHolder;

import channel.EventSink;

public final class MainThreadDispatcher implements EventSink {
    public final int kind;
    public final StateHolder dispatcher;
    public final Handler mainHandler;

    /**
     * Both branches set the same two fields; only their order differs.
     */
    public MainThreadDispatcher(StateHolder dispatcher, int kind) {
        this.kind = kind;
        switch (kind) {
            case 1:
                this.dispatcher = dispatcher;
                this.mainHandler = new Handler(Looper.getMainLooper());
                return;
            default:
                this.mainHandler = new Handler(Looper.getMainLooper());
                this.dispatcher = dispatcher;
                return;
        }
    }

    @Override // channel.EventSink
    public final void postPending() {
        switch (this.kind) {
            case 0:
                StateHolder stateHolder = this.dispatcher;
                // A null holder throws here, on the caller's thread, before anything is posted.
                Objects.requireNonNull(stateHolder);
                this.mainHandler.post(new PendingNotice(stateHolder, 1));
                return;
            default:
                // Posts this dispatcher rather than its holder, with code 3.
                this.mainHandler.post(new PendingNotice(this, 3));
                return;
        }
    }

    @Override // channel.EventSink
    public final void postEvent(String channel, String method, Object arguments) {
        switch (this.kind) {
            case 0:
                this.mainHandler.post(new DeferredCall(this, channel, method, arguments, 0));
                return;
            default:
                // A null channel throws on the caller's thread, so nothing is posted.
                Objects.requireNonNull(channel);
                this.mainHandler.post(new DeferredCall(this, channel, method, arguments, 1));
                return;
        }
    }

    @Override // channel.EventSink
    public final void postValue(Object value) {
        switch (this.kind) {
            case 0:
                // AudioTask kinds 0 and 3 both call the holder's onValue with the value, on the
                // main thread.
                this.mainHandler.post(new AudioTask(this, value, 0));
                return;
            default:
                this.mainHandler.post(new AudioTask(this, value, 3));
                return;
        }
    }
}
