package collections;

import java.util.Collections;
import java.util.List;

/** Stand-in for a Kotlin helper: the empty list. */
public final class Lists {
    public static final List EMPTY = Collections.emptyList();

    private Lists() {
    }
}
