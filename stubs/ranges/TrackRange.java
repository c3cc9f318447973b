package ranges;

/** Stand-in for a Kotlin int progression from first to last by step. */
public final class TrackRange {
    public static final TrackRange EMPTY = new TrackRange(1, 0, 1);

    public final int first;
    public final int last;
    public final int step;

    public TrackRange(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    public TrackIterator iterator() {
        return new TrackIterator(first, last, step);
    }
}
