/*
 * Wraps rows in a RowSeries and adds a timestamp, level and limit, all fixed at construction.
 */
package app.series;

import java.util.ArrayList;
import java.util.Date;

/**
 * Series that has a reference date.
 */
public final class DatedSeries extends RowSeries {
    public final Date timestamp;

    public final int level, limit;

    public DatedSeries(ArrayList<int[]> rows, Date timestamp, final int level, final int limit) { 
        super(rows);
        // The Date object is kept as given, not copied.
        this.timestamp = timestamp;
        this.level = level;
        this.limit = limit;
    }
}
