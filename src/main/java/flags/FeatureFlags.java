/*
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
package flags;

/**
 * Enum helpers for enums kept as ints: the values of an n-constant enum are 1..n, so a value's
 * ordinal is the value minus one, and two values are the same constant when they are equal.
 */
public final class FeatureFlags {
    private FeatureFlags() {
    }

    public static int[] valuesOf(int n) {
        // For n = 3 this gives {1, 2, 3}; n = 0 gives an empty array, and a negative n throws
        // NegativeArraySizeException.
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = i + 1;
        }
        return values;
    }

    public static int ordinalOf(int value) {
        return value - 1;
    }

    public static boolean matches(int a, int b) {
        return a == b;
    }
}
