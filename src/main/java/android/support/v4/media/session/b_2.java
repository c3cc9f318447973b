package android.support.v4.media.session;

import java.util.Collections;
import java.util.List;

/** Makes a list of one sample. */
public final class b_2 {
    private b_2() {
    }

    public static List<Short> C(short sample) {
        return Collections.singletonList(sample);
    }
}
