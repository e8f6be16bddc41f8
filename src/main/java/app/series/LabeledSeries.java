/*
 * Adds a String label and an integer index to a row series; getLabel returns the public label
 * field.
 */
package app.series;

import java.util.ArrayList;

/**
 * Series that has a name.
 */
public final class LabeledSeries extends RowSeries {
    public final String label;
    public final int index;

    public LabeledSeries(ArrayList<int[]> rows, String label, final int index) { 
        super(rows);
        this.label = label;
        this.index = index;
    }

    public final String getLabel() {
        return label;
    }
}
