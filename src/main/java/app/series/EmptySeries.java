package app.series;

import java.util.ArrayList;
import java.util.List;

/**
 * Series with no fields beyond its rows.
 */
public final class EmptySeries extends RowSeries {

    public EmptySeries(List<int[]> rows) { 
        super(rows);
    }

    /**
     * Builds the same series as the one-argument constructor.
     */
    public EmptySeries(ArrayList<int[]> rows, int mask) {
        super(rows);
    }
}
