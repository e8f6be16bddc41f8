/*
 * Holds only constants, each a boxed Float or Integer; the private constructor keeps the class
 * from being instantiated.
 */
package defaults;

/**
 * Default preference values. Their types pick the preference getter, so they must stay boxed.
 */
public final class Defaults {
    // hours after a meal
    public static final Float eatTime = 2.0f;
    // the plan table's systolic_target_high default
    public static final Integer SYS_TARGET_HIGH = 140;

    private Defaults() {
    }
}
