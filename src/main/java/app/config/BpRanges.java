/*
 * Fixed tables read by the analysis, the charts and the demo seed. Each alias is the same array
 * object, and final only fixes the reference, so an element changed through one name shows under
 * every name. The demo columns are parallel: index i of dayOffsets, times, sysValues, diaValues
 * and pulseValues makes one reading, so all five must stay at 60 entries.
 */
package app.config;

import java.util.Arrays;
import java.util.List;

/**
 * Blood-pressure constants in mmHg: the range limits ([0] the low bound, [2] the high bound) that
 * are also the scatter axis ticks, the trend chart's y labels and pulse scale, the meter-name
 * marker, and the 60-sample demo set (day 1 to 30 of a month, two readings a day).
 */
public final class BpRanges {
    /**
     * RecordDao.getAnalysisResult reads [0] and [2] of this and diaRanges: 140/85 is high because
     * 140 reaches sysRanges[2], 85/55 is low because both sit under 90 and 60, and 85/65 is normal
     * because 65 is not under 60.
     */
    public static final int[] sysRanges = {90, 120, 140, 160};
    public static final int[] diaRanges = {60, 80, 90, 100};
    public static final int[] systolicLevels = sysRanges, systolicLimits = sysRanges, yAxisValues = sysRanges;
    public static final int[] diastolicLevels = diaRanges, diastolicLimits = diaRanges, xAxisValues = diaRanges;

    // y labels from the top of the scale down to 0
    public static final List<String[]> yLabelRows = Arrays.<String[]>asList(
            new String[]{"300", "250", "200", "150", "100", "50", "0"});
    // [0] is the pulse full scale
    public static final String[] maxYScales = {"200"};

    // upper-case part of a supported meter's Bluetooth name
    public static final String meterNameTag = "TD3140";
    public static final String MODEL_CODE = meterNameTag, supportedMeterName = meterNameTag;

    /**
     * Each day appears twice, matching times at the same index, so entry 2k is the 07:30 and entry
     * 2k+1 the 20:15 reading of day k+1.
     */
    public static final int[] dayOffsets = {
            1, 1, 2, 2, 3, 3, 4, 4, 5, 5,
            6, 6, 7, 7, 8, 8, 9, 9, 10, 10,
            11, 11, 12, 12, 13, 13, 14, 14, 15, 15,
            16, 16, 17, 17, 18, 18, 19, 19, 20, 20,
            21, 21, 22, 22, 23, 23, 24, 24, 25, 25,
            26, 26, 27, 27, 28, 28, 29, 29, 30, 30};
    public static final String[] times = {
            "07:30:00", "20:15:00", "07:30:00", "20:15:00", "07:30:00", "20:15:00", "07:30:00", "20:15:00", "07:30:00", "20:15:00",
            "07:30:00", "20:15:00", "07:30:00", "20:15:00", "07:30:00", "20:15:00", "07:30:00", "20:15:00", "07:30:00", "20:15:00",
            "07:30:00", "20:15:00", "07:30:00", "20:15:00", "07:30:00", "20:15:00", "07:30:00", "20:15:00", "07:30:00", "20:15:00",
            "07:30:00", "20:15:00", "07:30:00", "20:15:00", "07:30:00", "20:15:00", "07:30:00", "20:15:00", "07:30:00", "20:15:00",
            "07:30:00", "20:15:00", "07:30:00", "20:15:00", "07:30:00", "20:15:00", "07:30:00", "20:15:00", "07:30:00", "20:15:00",
            "07:30:00", "20:15:00", "07:30:00", "20:15:00", "07:30:00", "20:15:00", "07:30:00", "20:15:00", "07:30:00", "20:15:00"};
    /**
     * The values straddle the limits so every band shows up: index 0 is 118/76 (normal), index 9
     * is 152/98 (high), and index 10 is 86/58 (low, both under 90 and 60).
     */
    public static final int[] sysValues = {
            118, 126, 134, 142, 122, 138, 146, 112, 128, 152,
            86, 130, 119, 127, 135, 143, 123, 139, 147, 113,
            129, 153, 87, 131, 120, 128, 136, 144, 124, 140,
            148, 114, 130, 154, 88, 132, 118, 126, 134, 142,
            122, 138, 146, 112, 128, 152, 86, 130, 119, 127,
            135, 143, 123, 139, 147, 113, 129, 153, 87, 131};
    public static final int[] diaValues = {
            76, 82, 86, 92, 78, 88, 94, 72, 84, 98,
            58, 80, 77, 83, 87, 93, 79, 89, 95, 73,
            85, 99, 59, 81, 76, 82, 86, 92, 78, 88,
            94, 72, 84, 98, 58, 80, 77, 83, 87, 93,
            79, 89, 95, 73, 85, 99, 59, 81, 76, 82,
            86, 92, 78, 88, 94, 72, 84, 98, 58, 80};
    /**
     * Every pulse stays under the full scale of 200 in maxYScales.
     */
    public static final int[] pulseValues = {
            68, 72, 75, 80, 70, 77, 84, 66, 74, 88,
            62, 71, 68, 72, 75, 80, 70, 77, 84, 66,
            74, 88, 62, 71, 68, 72, 75, 80, 70, 77,
            84, 66, 74, 88, 62, 71, 68, 72, 75, 80,
            70, 77, 84, 66, 74, 88, 62, 71, 68, 72,
            75, 80, 70, 77, 84, 66, 74, 88, 62, 71};

    private BpRanges() {
    }
}
