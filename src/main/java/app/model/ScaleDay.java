/*
 * Each constant keeps its day count in the public final days field.
 */
package app.model;

/**
 * The analysis time scales, in days.
 */
public enum ScaleDay {
    Seven(7), Foruteen(14), Thirdty(30);

    public final int days;

    ScaleDay(int days) {
        this.days = days;
    }
}
