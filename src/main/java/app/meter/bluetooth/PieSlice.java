/*
 * One pie slice: its value, divided by the chart total, and its fill color.
 */
package app.meter.bluetooth;

public final class PieSlice {
    public double percent;
    public int    color;
}
