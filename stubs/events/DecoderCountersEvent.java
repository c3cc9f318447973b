package events;

import analytics.EventTime;
import app.audio2.Dispatcher;
import listeners.EventListener;
import player.CompletionListener;

/** Stand-in for the media-player library's analytics event of decoder counters. */
public final class DecoderCountersEvent implements Dispatcher {
    public final EventTime eventTime;
    public final CompletionListener counters;
    public final int event;

    public DecoderCountersEvent(EventTime eventTime, CompletionListener counters, int event) {
        this.eventTime = eventTime;
        this.counters = counters;
        this.event = event;
    }

    @Override
    public void dispatch(Object listener) {
        ((EventListener) listener).onEvent(event, eventTime);
    }
}
