/*
 * Holds fixed arrays of three entries each, in a class that cannot be instantiated. The arrays are
 * final, but any caller can still change their entries.
 */
package app.sample;

/**
 * The extra fields of the demo readings, cycled by sample index.
 */
public final class SampleValues {
    public static final int[] meanPressures = {93, 100, 107};
    public static final String[] symptoms = {"", "Headache", "Dizziness"};
    public static final String[] medications = {"", "Morning dose", "Evening dose"};
    public static final String[] activities = {"", "Walking", "Resting"};
    public static final String[] moods = {"Calm", "Tired", "Stressed"};

    private SampleValues() {
    }
}
