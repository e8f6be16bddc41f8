/*
 * Singleton over the record tables. getRecords and getAnalysis take epoch-millisecond or Date
 * bounds and both end in queryRecords, which builds a parameterised SELECT on medical_record and
 * maps each row through RecordManager.convertRecord. getAnalysisResult then makes one pass over
 * those records, counting bands and summing values. The three table fields share the database
 * given to the first getInstance call.
 */
package app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.analysis.AnalysisResult;
import app.config.BpRanges;
import app.data2.BarcodeBuilder;
import app.data2.MedicalRecordDao;
import app.meter.db.MeterProfileDao;
import app.model.BpRecord;
import app.model.MeasureRecord;
import app.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Blood-pressure readings by date range, their analysis, and the tables a reset empties.
 */
public final class RecordDao {
    /**
     * Set only by getInstance.
     */
    public static RecordDao instance;

    public final MedicalRecordDao recordTable;
    public final MedicalRecordDao patientTable;
    public final MeterProfileDao groupTable;

    public RecordDao(SQLiteDatabase database) {
        this.recordTable = new MedicalRecordDao(database, 0);
        this.patientTable = new MedicalRecordDao(database, 1);
        this.groupTable = new MeterProfileDao(database, false);
    }

    /**
     * Only the first call's database takes effect.
     */
    public static synchronized RecordDao getInstance(SQLiteDatabase database) {
        // synchronized stops two threads from both seeing null and building two instances.
        if (instance == null) {
            instance = new RecordDao(database);
        }
        return instance;
    }

    public ArrayList<BpRecord> getRecords(long start, long end, boolean isDemo) {
        return queryRecords(new Date(start), new Date(end), isDemo);
    }

    /**
     * Type 2 readings from the start of start's day to the end of end's day, oldest first. A
     * null bound leaves that side open.
     */
    public ArrayList<BpRecord> queryRecords(Date start, Date end, boolean isDemo) {
        ArrayList<String> args = new ArrayList<>();
        // Values travel as ? arguments in the order the clauses are appended, so each append and
        // its args.add must stay paired.
        StringBuilder sql = new StringBuilder(" SELECT " + BarcodeBuilder.join(MedicalRecordDao.getMedicalRecordColumns()));
        sql.append(" FROM medical_record WHERE 1 = 1 ");
        sql.append(" AND m_type = ? ");
        args.add(String.valueOf(2));
        Calendar calendar = Calendar.getInstance();
        if (start != null) {
            calendar.setTime(start);
            // A start at 14:20 becomes 00:00 of that day, so earlier readings that day are
            // included.
            DateUtils.clearTime(calendar);
            sql.append(" AND m_datetime >= ? ");
            args.add(String.valueOf(calendar.getTimeInMillis()));
        }
        if (end != null) {
            calendar.setTime(end);
            DateUtils.clearTime(calendar);
            // Moving to the next midnight and subtracting 1 ms gives 23:59:59.999 of end's day,
            // the last included millisecond; adding a calendar day keeps a 23- or 25-hour day
            // around a clock change fully covered.
            calendar.add(Calendar.DATE, 1);
            sql.append(" AND m_datetime <= ? ");
            args.add(String.valueOf(calendar.getTimeInMillis() - 1));
        }
        sql.append(" AND isdemo = ? ");
        // Demo and real readings never mix in one result.
        args.add(isDemo ? "1" : "0");
        sql.append(" ORDER BY m_datetime ASC ");

        ArrayList<MeasureRecord> rows = MedicalRecordDao.readRecords(recordTable.query(args, sql.toString()));
        ArrayList<BpRecord> records = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            // convertRecord takes the index and the whole list rather than a single row, so i must
            // follow the order of rows.
            records.add(RecordManager.convertRecord(i, rows));
        }
        return records;
    }

    public AnalysisResult getAnalysis(Date start, Date end, Context context, boolean isDemo) {
        return getAnalysisResult(start, end, context, isDemo);
    }

    /**
     * Counts the readings of the range as the record screens colour them: high when systolic or
     * diastolic reaches the high limit, low when both are under the low limit, normal otherwise.
     * The averages are in mmHg, and 0 when there is no reading.
     */
    public AnalysisResult getAnalysisResult(Date start, Date end, Context context, boolean isDemo) {
        AnalysisResult result = new AnalysisResult();
        double sys = 0, dia = 0, pulse = 0;
        for (BpRecord record : queryRecords(start, end, isDemo)) {
            // The high test runs first, so a reading such as 150/55 counts as high even though its
            // diastolic is under the low limit.
            if (record.sys >= BpRanges.sysRanges[2] || record.dia >= BpRanges.diaRanges[2]) {
                // Pre-increment writes the new count to both fields at once: after the third high
                // reading, highCount and high are both 3.0.
                result.high = ++result.highCount;
            } else if (record.sys < BpRanges.sysRanges[0] && record.dia < BpRanges.diaRanges[0]) {
                result.low = ++result.lowCount;
            } else {
                result.normal = ++result.normalCount;
            }
            result.total = ++result.totalCount;
            sys += record.sys;
            dia += record.dia;
            pulse += record.pulse;
        }
        // Skipping the division on an empty range keeps the averages at 0 instead of the NaN that
        // 0/0 would give.
        if (result.totalCount > 0) {
            result.avgSystolic = sys / result.totalCount;
            result.avgDiastolic = dia / result.totalCount;
            // Readings of 120/80 pulse 70 and 140/90 pulse 80 give averages 130, 85 and 75.
            result.avgPulse = pulse / result.totalCount;
        }
        return result;
    }
}
