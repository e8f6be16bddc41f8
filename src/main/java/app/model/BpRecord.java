/*
 * A mutable holder of one reading whose only logic is setScore. Each group of alias fields has to
 * be written together, as setScore does for the five category fields.
 */
package app.model;

import java.util.Date;
import java.util.List;

/**
 * One blood-pressure reading as the screens show it, built by RecordManager and RecordDao from a
 * MeasureRecord. The screens read the same value under several names, so each name is filled
 * together.
 */
public final class BpRecord {
    public Date date;
    // systolic (baseline is the systolic pressure of the wave score), diastolic, pulse
    public double sys, systolic, baseline;
    public double dia, diastolic;
    public double pulse;
    // pulse category: 1 none, 3 fast or slow, 4 irregular, 5 AF
    public int resultType, pulseType, irbType, mode, type;
    public boolean average;
    // the AF flag (is_af) and the IHB flag (ppis_ihb)
    public int afState, afResult, af, ihbFlag;
    public int ihbState, ihbResult, ihb, mamFlag;
    // beat count, mean and standard deviation of the beat intervals
    public int count;
    public double mean, std;
    // -1 unknown, 0 no, 1 in the morning window
    public int period = -1, morningFlag = -1;
    // frame sequence numbers, beat flags and wave samples, as the beat detection takes them
    public List<Integer> waveSamples, sampleRate, sampleCount, irbPositions;
    // cuff pressure during the measurement
    public List<Integer> codes3;
    // pressure (DC) and amplitude (AD) of the pulse-wave points
    public List<Integer> xValues, waveScale, measureY;
    public List<Integer> yValues, timeValues, waveData, measureX;

    public BpRecord() {
    }

    /**
     * Stored codes are 0 normal, 1 pulse at or above 110, 2 at or below 50, 3 IHB and 4 AF; the
     * screens read the meter's category, so the code is translated here.
     */
    public final void setScore(double score) {
        // Example: stored code 1 or 2 reads index 1 or 2 and gives 3, and code 4 gives 5. The
        // score is truncated, so 2.7 acts as 2. A value that truncates outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException.
        int category = new int[]{1, 3, 3, 4, 5}[(int) score];
        // A chained assignment, so all five names hold the same category whichever one a screen
        // reads.
        resultType = pulseType = irbType = mode = type = category;
    }
}
