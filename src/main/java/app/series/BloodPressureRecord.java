package app.series;

import java.util.Date;
import java.util.List;

/**
 * One blood-pressure reading from the meter. The readers use two names for each value, so both
 * are kept.
 */
public final class BloodPressureRecord extends RowSeries {
    public final Date date, timestamp;
    public final int systolic, level;
    public final int diastolic, value1;
    public final int pulse, reading;
    public final boolean average, flagged;
    // 1 normal, 3 fast or slow pulse, 4 varied heart rate, 5 AF
    public final int category;

    public BloodPressureRecord(List<int[]> rows, Date date, int systolic, int diastolic, int pulse,
            boolean average, int category) {
        super(rows);
        this.date = this.timestamp = date;
        this.systolic = this.level = systolic;
        this.diastolic = this.value1 = diastolic;
        this.pulse = this.reading = pulse;
        this.average = this.flagged = average;
        this.category = category;
    }

    /**
     * The last argument is not kept; the callers always pass 0.
     */
    public BloodPressureRecord(List<int[]> rows, Date date, int systolic, int diastolic, int pulse,
            boolean average, int category, int x) {
        this(rows, date, systolic, diastolic, pulse, average, category);
    }

    public final Date getMeasureDate() {
        return date;
    }

    public final int getSystolic() {
        return systolic;
    }

    public final int getDiastolic() {
        return diastolic;
    }

    public final int getPulse() {
        return pulse;
    }
}
