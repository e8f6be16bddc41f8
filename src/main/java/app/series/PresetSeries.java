package app.series;

import java.util.ArrayList;

/**
 * Series whose type and range are chosen from a preset code.
 */
public final class PresetSeries extends ScaledSeries {

    /** Unknown presets use type 9 with a range of 100 to 500. */
    public PresetSeries(ArrayList<int[]> rows, boolean enabled, double scale, int id, int index, int count, int preset) { 
        // Preset 5 divides the scale by ten, so 50 becomes 5; any preset outside 1 to 5, including
        // 0, gets type 9.
        super(rows, preset == 5 ? scale / 10 : scale, index, 
            // Type
            preset == 1 ? 7 : preset == 2 ? 6 : preset == 3 ? 10 : preset == 4 ? 11 : preset == 5 ? 8 : 9,
            // Minimum
            preset == 1 ? 6.8 : preset == 2 ? 0.1 : preset == 3 ? 0.3 : preset == 4 ? 70 : preset == 5 ? 3 : 100,
            // Maximum
            preset == 1 ? 24 : preset == 2 ? 8 : preset == 3 ? 23 : preset == 4 ? 600 : preset == 5 ? 20 : 500 ); 
    }
}
