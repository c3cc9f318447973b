package source;

import player.MediaItemHolder;

/** Stand-in for the media-player library's holder of one child source of a concatenation. */
public final class SourceHolder {
    /** Stand-in for the masking source that wraps the child. */
    public static final class Wrapper {
        public final MediaItemHolder mediaSource;

        public Wrapper(MediaItemHolder mediaSource) {
            this.mediaSource = mediaSource;
        }
    }

    public final Object key = new Object();
    public final Wrapper wrapper;
    public boolean removed;
    public int index;
    public int offset;

    public SourceHolder(MediaItemHolder mediaSource) {
        wrapper = new Wrapper(mediaSource);
    }
}
