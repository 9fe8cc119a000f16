/*
 * Clamps an int from below: coerceAtLeast(1, 2) gives 2, and coerceAtLeast(8, 2) gives 8.
 */
package ranges;

public final class RangeUtils {
    private RangeUtils() {
    }

    /** The value, or minimum when the value lies below it. */
    public static int coerceAtLeast(int value, int minimum) {
        return value < minimum ? minimum : value;
    }
}
