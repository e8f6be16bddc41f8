/*
 * Pairs a BpRecord with the float chart coordinates of its three points. It has no logic.
 */
package app.model;

/**
 * A reading with the chart positions of its systolic, diastolic and pulse points.
 */
public final class PlottedRecord {
    public BpRecord record;
    public float sysX, sysY, diaX, diaY, pulseX, pulseY;

    public PlottedRecord() {
    }
}
