package source;

/** Stand-in for the media-player library's media load data. */
public final class LoadData {
}
