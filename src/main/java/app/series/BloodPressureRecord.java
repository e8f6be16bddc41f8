/*
 * An immutable reading built on RowSeries. The constructor stores the decoded values in public
 * final fields, and the getters return those same fields. MeterProtocol.parseMeasurement builds it
 * from a record's header and values.
 */
package app.series;

import java.util.Date;
import java.util.List;

/**
 * One blood-pressure reading from the meter.
 */
public final class BloodPressureRecord extends RowSeries {
    public final Date date;
    public final int systolic;
    public final int diastolic;
    public final int pulse;
    /**
     * parseMeasurement takes this from bit 7 of the header's byte 5.
     */
    public final boolean average;
    // 1 normal, 3 fast or slow pulse, 4 varied heart rate, 5 AF
    public final int category;

    public BloodPressureRecord(List<int[]> rows, Date date, int systolic, int diastolic, int pulse,
            boolean average, int category) {
        super(rows);
        this.date = date;
        this.systolic = systolic;
        this.diastolic = diastolic;
        this.pulse = pulse;
        this.average = average;
        this.category = category;
    }

    /**
     * The last argument is not kept; the callers always pass 0.
     */
    public BloodPressureRecord(List<int[]> rows, Date date, int systolic, int diastolic, int pulse,
            boolean average, int category, int x) {
        // Delegates to the main constructor, so both constructors set the same fields.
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
