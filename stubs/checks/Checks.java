package checks;

import validation.ArgumentErrors;

/** Stand-in for an argument failure helper, the same thing as validation.ArgumentErrors. */
public final class Checks {
    private Checks() {
    }

    public static void fail(String message) {
        ArgumentErrors.raise(message);
    }
}
