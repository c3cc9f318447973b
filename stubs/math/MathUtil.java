package math;

/** Stand-in for Kotlin's range helpers, the same thing as util.MathUtil. */
public final class MathUtil {
    private MathUtil() {
    }

    public static int clamp(int value, int min, int max) {
        return util.MathUtil.clamp(value, min, max);
    }

    public static double atMost(double value, double max) {
        return Math.min(value, max);
    }
}
