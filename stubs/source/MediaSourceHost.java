package source;

/** Stand-in for the media-player library's media source event listener. */
public interface MediaSourceHost {
    void dispatch(int windowIndex, PeriodId periodId, LoadData loadData);
}
