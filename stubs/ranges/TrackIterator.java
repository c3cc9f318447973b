package ranges;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Stand-in for a Kotlin int progression iterator; hasNext is a field, as its callers read it. */
public final class TrackIterator implements Iterator<Integer> {
    public final int last;
    public final int step;
    public boolean hasNext;
    public int next;

    public TrackIterator(int first, int last, int step) {
        this.last = last;
        this.step = step;
        hasNext = step > 0 ? first <= last : first >= last;
        next = first;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public Integer next() {
        if (!hasNext) throw new NoSuchElementException();
        int value = next;
        if (value == last) {
            hasNext = false;
        } else {
            next += step;
        }
        return value;
    }
}
