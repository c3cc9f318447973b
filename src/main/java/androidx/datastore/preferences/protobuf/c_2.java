package androidx.datastore.preferences.protobuf;

/** Joins message parts. */
public final class c_2 {
    private c_2() {
    }

    public static String p(StringBuilder builder, String middle, String end) {
        return builder.append(middle).append(end).toString();
    }

    public static String k(String start, int value, String end) {
        return start + value + end;
    }
}
