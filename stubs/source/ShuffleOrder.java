package source;

/** Stand-in for the media-player library's shuffle order: child indices in play order. */
public final class ShuffleOrder {
    public final int[] indices;

    public ShuffleOrder(int... indices) {
        this.indices = indices;
    }

    /** Inserts the new children index..index + count - 1 in order at position index. */
    public ShuffleOrder cloneAndInsert(int index, int count) {
        int[] next = new int[indices.length + count];
        for (int i = 0, j = 0; i < next.length; i++) {
            if (i >= index && i < index + count) {
                next[i] = i;
            } else {
                int value = indices[j++];
                next[i] = value >= index ? value + count : value;
            }
        }
        return new ShuffleOrder(next);
    }

    /** Drops the children from..to - 1 and shifts the later ones down. */
    public ShuffleOrder cloneAndRemove(int from, int to) {
        int[] next = new int[indices.length - (to - from)];
        int j = 0;
        for (int value : indices) {
            if (value < from) {
                next[j++] = value;
            } else if (value >= to) {
                next[j++] = value - (to - from);
            }
        }
        return new ShuffleOrder(next);
    }

    public ShuffleOrder cloneAndClear() {
        return new ShuffleOrder();
    }
}
