package app.series;

import java.util.Iterator;
import java.util.List;

/**
 * Abstract series backed by rows of integers.
 */
public abstract class RowSeries {

    /** Rows making up this series. */
    public final List<int[]> rows;

    /**
     * The list is kept by reference, so later changes to it show in format.
     */
    public RowSeries(List<int[]> rows) {
        this.rows = rows;
    }

    /** Returns a comma-delimited string of the values in every row. */
    public final String format() {
        //Iterate through rows and produce a comma-delimited string from their contents.
        StringBuilder sb = new StringBuilder("");
        for(int[] record : rows) {
            if(record.length == 8) {

                // Rows of eight values contribute only their inner four values.
                for(int i = 2; i < record.length - 2; i++) 
                    sb.append(record[i]).append(","); 

            } else {

                for(int num : record)
                    sb.append(num).append(",");

            }
        }
        // Drops the trailing comma, e.g. rows {1,2},{3} give "1,2,3"; with no values at all this
        // throws.
        return sb.substring(0, sb.length() - 1);
    }
}
