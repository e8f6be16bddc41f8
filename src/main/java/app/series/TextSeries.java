/*
 * Holds rows with a value typed as Object.
 */
package app.series;

import java.util.List;

/**
 * Series that has a textual content.
 */
public final class TextSeries extends RowSeries {
    public final Object value;

    public TextSeries(List<int[]> rows, Object value) {
        super(rows);
        this.value = value;
    }
    
    public final String getValue() {
        // The cast requires a String or null value; any other type throws ClassCastException.
        return (String) value;
    }
}
