/*
 * Holds rows with start and end indices and an untyped payload. One constructor takes an ArrayList
 * and stores a Date as the payload; the other takes any List and any object.
 */
package app.series;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Series that has indices. 
 */
public final class IndexedSeries extends RowSeries {
    public final int start, end;
    public final Object payload;
    public IndexedSeries(ArrayList<int[]> rows, int start, int end, Date date) { 
        super(rows);
        this.start = start;
        this.end = end;
        // A Date payload must be cast back by readers, and it may be null.
        payload = date; 
    }
    public IndexedSeries(List<int[]> rows, Object payload, int start, int end) { 
        super(rows);
        this.payload = payload;
        this.start = start;
        this.end = end;
    }
}
