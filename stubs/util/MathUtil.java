package util;

/** Stand-in for Kotlin's range helpers (coerceIn, coerceAtMost). */
public final class MathUtil {
    private MathUtil() {
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** A gain held to 0..1. */
    public static float toGain(float value) {
        return (float) limit(value, 1.0);
    }

    /** A value held to 0..max. */
    public static double limit(double value, double max) {
        return Math.max(0.0, Math.min(max, value));
    }
}
