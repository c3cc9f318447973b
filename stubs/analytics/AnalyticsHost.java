package analytics;

import java.util.HashMap;
import java.util.Map;

import app.audio2.Dispatcher;
import app.audio2.ListenerSet;
import source.PeriodId;

/** Stand-in for the media-player library's analytics collector. */
public final class AnalyticsHost {
    /** Stand-in for the tracker of the playing period. */
    public static final class PeriodTracker {
        public Object currentPeriodId;
    }

    public final PeriodTracker periodTracker = new PeriodTracker();
    public final ListenerSet listeners;
    /** The event time of the last event sent under each flag. */
    public final Map<Integer, EventTime> eventTimes = new HashMap<>();

    public AnalyticsHost(ListenerSet listeners) {
        this.listeners = listeners;
    }

    public EventTime createEventTime(PeriodId periodId) {
        return new EventTime(periodId);
    }

    public void sendEvent(EventTime eventTime, int flag, Dispatcher event) {
        eventTimes.put(flag, eventTime);
        listeners.sendEvent(flag, event);
    }
}
