package errors;

/** Stand-in for a failure helper. */
public final class Errors {
    private Errors() {
    }

    public static void fail() {
        throw new IllegalStateException();
    }
}
