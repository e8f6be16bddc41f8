package flags;

/**
 * Enum helpers for enums kept as ints: the values of an n-constant enum are 1..n, so a value's
 * ordinal is the value minus one, and two values are the same constant when they are equal.
 */
public final class FeatureFlags {
    private FeatureFlags() {
    }

    public static int[] valuesOf(int n) {
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = i + 1;
        }
        return values;
    }

    public static int[] range(int n) {
        return valuesOf(n);
    }

    public static int ordinalOf(int value) {
        return value - 1;
    }

    public static int ordinal(int value) {
        return ordinalOf(value);
    }

    public static int mapType(int value) {
        return ordinalOf(value);
    }

    public static boolean matches(int a, int b) {
        return a == b;
    }

    public static boolean isEnabled(int a, int b) {
        return matches(a, b);
    }
}
