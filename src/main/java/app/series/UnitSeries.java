package app.series;

import java.util.ArrayList;

/**
 * Scaled series with fixed index 1, type 5 and an empty range.
 */
public final class UnitSeries extends ScaledSeries {

    public UnitSeries(ArrayList<int[]> rows, boolean enabled, double scale, int id, int index) { 
        // The superclass always gets index 1, whatever index is passed in.
        super(rows, scale, 1, 5, 0, 0); 
    }
}
