package source;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import player.MediaItemHolder;

/** Stand-in for the media-player library's concatenation of child sources. */
public final class ConcatenatedSource {
    public final ArrayList<SourceHolder> children = new ArrayList<>();
    public final Map<Object, SourceHolder> holderByKey = new HashMap<>();
    /** The updates committed and the holders released so far, in order. */
    public final List<Object> committed = new ArrayList<>();
    public final List<SourceHolder> released = new ArrayList<>();
    public ShuffleOrder shuffleOrder = new ShuffleOrder();
    public Set lazyIds;

    /**
     * Unlike the library, which also prepares each added child source, this stub only places the
     * holders and shifts the later indices and window offsets.
     */
    public void addMediaSourcesInternal(int index, Collection sources) {
        for (Object source : sources) {
            SourceHolder holder = new SourceHolder((MediaItemHolder) source);
            if (index > 0) {
                SourceHolder previous = children.get(index - 1);
                holder.offset = previous.offset
                        + previous.wrapper.mediaSource.timeline.getWindowCount();
            }
            holder.index = index;
            updateOffsets(index, 1, holder.wrapper.mediaSource.timeline.getWindowCount());
            children.add(index, holder);
            holderByKey.put(holder.key, holder);
            index++;
        }
    }

    public void commitUpdate(Object update) {
        committed.add(update);
    }

    public void updateOffsets(int fromIndex, int indexDelta, int windowOffsetDelta) {
        for (int i = fromIndex; i < children.size(); i++) {
            children.get(i).index += indexDelta;
            children.get(i).offset += windowOffsetDelta;
        }
    }

    public void releaseHolder(SourceHolder holder) {
        released.add(holder);
    }

    public void reset() {
        children.clear();
        holderByKey.clear();
        shuffleOrder = shuffleOrder.cloneAndClear();
    }

    public void setLazyIds(Set ids) {
        lazyIds = ids;
    }
}
