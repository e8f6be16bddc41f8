/*
 * Passes rows to RowSeries and keeps the scale; PresetSeries and UnitSeries call this constructor.
 */
package app.series;

import java.util.ArrayList;

/**
 * Series that has a scaling value.
 */
public class ScaledSeries extends RowSeries {
    public final double scale;
    public ScaledSeries(ArrayList<int[]> rows, double scale, int index, int type, double min, double max) { 
        super(rows);
        this.scale = scale; 
    }
}
