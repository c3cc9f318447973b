/*
 * Wraps one deferred call as a Runnable. The call is either an event with a channel, method and
 * arguments for a MainThreadDispatcher's holder, or a load event for a period sent to a
 * MediaSourceHost. MainThreadDispatcher posts kinds 0 and 1 to its main-thread Handler.
 */
package app.audio;

import channel.EventSink;

import source.LoadData;
import source.MediaSourceHost;
import source.PeriodId;

import dispatch.PendingEvent;

public final class DeferredCall implements Runnable {
    public final int kind;
    public final Object source;
    public final Object handler;
    public final Object data;
    public final Object extra;

    /**
     * Always produces kind 2, the load-event form.
     */
    public DeferredCall(PendingEvent source, MediaSourceHost handler, PeriodId data, LoadData extra) {
        this.kind = 2;
        this.source = source;
        this.handler = handler;
        this.data = data;
        this.extra = extra;
    }

    /**
     * The fields are reused: arguments go in handler, channel in data and method in extra. sink
     * must be a MainThreadDispatcher for run to succeed.
     */
    public DeferredCall(EventSink sink, String channel, String method, Object arguments, int kind) {
        this.kind = kind;
        this.source = sink;
        this.data = channel;
        this.extra = method;
        this.handler = arguments;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Kind 1 makes exactly the same call as kind 0.
            case 0:
                ((MainThreadDispatcher) this.source).dispatcher.onEvent((String) this.data, (String) this.extra, this.handler);
                return;
            case 1:
                ((MainThreadDispatcher) this.source).dispatcher.onEvent((String) this.data, (String) this.extra, this.handler);
                return;
            default:
                PendingEvent pendingEvent = (PendingEvent) this.source;
                PeriodId periodId = (PeriodId) this.data;
                LoadData loadData = (LoadData) this.extra;
                // windowIndex is read when run executes, not when the call was created.
                int windowIndex = pendingEvent.windowIndex;
                ((MediaSourceHost) this.handler).dispatch(windowIndex, periodId, loadData);
                return;
        }
    }
}
