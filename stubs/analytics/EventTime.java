package analytics;

import source.PeriodId;

/** Stand-in for the media-player library's analytics event time: the period it is for. */
public final class EventTime {
    public final PeriodId periodId;

    public EventTime(PeriodId periodId) {
        this.periodId = periodId;
    }
}
