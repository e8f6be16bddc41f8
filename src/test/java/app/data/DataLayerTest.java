/*
 * Runs the app's data layer on a real SQLite database under Robolectric, starting each test from a
 * new process state. The tests seed rows through RecordDao, RecordManager or raw SQL, then read
 * them back through RecordManager, MedicalRecordDao, ConfigStore and CsvExportThread. They cover
 * schema creation and the upgrade to version 13, settings and site lists, storing a meter's
 * measurement, demo rows and deletion, paging, date formatting, range analysis and CSV lines. The
 * public helpers at() and reading() are shared with other test classes.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import app.analysis.AnalysisResult;
import app.config.AppConstants;
import app.data2.BarcodeBuilder;
import app.data2.MedicalRecordDao;
import app.model.BpRecord;
import app.model.Frame;
import app.model.MeasureRecord;
import app.series.BloodPressureRecord;
import app.series.RowSeries;
import app.util.CsvExportThread;
import app.util.DatabaseHelper;
import app.util.DateUtils;
import app.util.PreferenceStore;

import host.AppHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs of the data layer on real SQLite: open/upgrade, store a measurement, list, delete, analyse, export CSV. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * The Robolectric application context, which also decides where the database file is placed.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The stores are process-wide singletons; each test starts on its own database file.
        AppHost.newProcess();
    }

    /**
     * Every call asks the shared DatabaseHelper, which creates or upgrades the file to the current
     * version on first open.
     */
    private SQLiteDatabase db() {
        return DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /** The time of the day daysAgo at hour:minute; the tests of the Data and Analysis tabs use it too. */
    public static long at(int daysAgo, int hour, int minute) {
        // Steps back whole days from now and then zeroes seconds and milliseconds, so at(0, 0, 0)
        // is today's midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -daysAgo);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** A blood-pressure reading (type 2), not yet stored; other tests build theirs with it too. */
    public static MeasureRecord reading(long time, double sys, double dia, double pulse, int demo) {
        // value1 to value3 hold systolic, diastolic and pulse, and isDemo is 0 or 1.
        MeasureRecord record = new MeasureRecord();
        record.type = 2;
        record.datetime = time;
        record.value1 = sys;
        record.value2 = dia;
        record.value3 = pulse;
        record.isDemo = demo;
        return record;
    }

    private static String setting(SQLiteDatabase db, String name) {
        // Returns the string value of the first setting row with that name.
        Cursor cursor = db.rawQuery("SELECT conf_str_value FROM setting WHERE conf_name = ?", new String[]{name});
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }

    @Test
    public void newDatabaseHasSchemaSettingsAndSites() {
        SQLiteDatabase db = db();
        assertEquals(13, db.getVersion());
        assertEquals("0", setting(db, "PRESSURE_UNIT"));
        assertEquals("06:00", setting(db, "MORNING_TIME_START"));
        assertEquals("09:00", setting(db, "MORNING_TIME_END"));

        // The sites come back in AppConstants order, with the name as key, the URL as value, and
        // enabled set.
        ArrayList<app.model.Attachment> sites = ConfigStore.getInstance(db, false).filterByLocale(context);
        assertEquals(AppConstants.siteNames.length, sites.size());
        assertEquals(AppConstants.siteNames[1], sites.get(1).key);
        assertEquals(AppConstants.siteUrls[1], sites.get(1).value);
        assertTrue(sites.get(1).enabled);

        // Saving settings replaces the seeded row and adds new ones.
        HashMap config = new HashMap();
        config.put("PRESSURE_UNIT", "1");
        config.put("IMPORT_EXTENSION", Integer.valueOf(2));
        ConfigStore.getInstance(db, false).saveConfig(config);
        assertEquals("1", setting(db, "PRESSURE_UNIT"));
        Cursor cursor = db.rawQuery("SELECT conf_int_value FROM setting WHERE conf_name = 'IMPORT_EXTENSION'", null);
        assertTrue(cursor.moveToFirst());
        assertEquals(2, cursor.getInt(0));
        cursor.close();
    }

    @Test
    public void savedMeasurementComesBackWithValuesFlagsAndPulseType() {
        SQLiteDatabase db = db();
        RecordManager store = new RecordManager(db, false, 11);
        store.insertDevice("00:11:22:AA:BB:CC", 1, "3140", "SN0001");
        assertEquals(1, store.countDevices("00:11:22:AA:BB:CC"));
        Frame meter = (Frame) store.findByMac(1, "00:11:22:AA:BB:CC").get(0);
        // The meter's path is its MAC joined to the second argument of insertDevice with an
        // underscore.
        assertEquals("00:11:22:AA:BB:CC_1", meter.path);

        long time = at(0, 7, 30);
        List<int[]> rows = new ArrayList<>();
        rows.add(new int[]{135, 85, 72});
        ArrayList<RowSeries> series = new ArrayList<>();
        series.add(new BloodPressureRecord(rows, new Date(time), 135, 85, 72, true, 1, 0));
        List<Integer> sequence = Arrays.asList(1, 2, 3);
        List<Integer> flags = Arrays.asList(0, 1, 0);
        List<Integer> cuff = Arrays.asList(160, 150, 140);
        List<Integer> wave = Arrays.asList(10, 40, 12);
        List<Integer> dc = Arrays.asList(120, 100);
        List<Integer> ad = Arrays.asList(300, 500);
        // The trailing numbers come back as period 1, count 12 and mean 800.5. The cuff list is
        // passed but not checked here.
        store.saveRecords(context, series, meter, null, false, sequence, flags, cuff, wave,
                Arrays.asList(0, 1), dc, ad, Arrays.asList(5), Arrays.asList(6), 1, 0, 0.9, 12, 800.5, 40.25);

        RecordManager records = RecordManager.getInstance(db, false);
        assertEquals(1, records.countRecords(false));
        BpRecord bp = records.getLatestRecord(1, false);
        assertEquals(time, bp.date.getTime());
        assertEquals(135.0, bp.sys, 0.0);
        assertEquals(85.0, bp.diastolic, 0.0);
        assertEquals(72.0, bp.pulse, 0.0);
        assertTrue(bp.average);
        // AF wins over the meter's category: stored code 4, read as category 5.
        assertEquals(1, bp.afState);
        assertEquals(0, bp.ihbState);
        assertEquals(5, bp.resultType);
        assertEquals(12, bp.count);
        assertEquals(800.5, bp.mean, 0.0);
        assertEquals(1, bp.period);
        // The lists come back in fields with other names: sequence in waveSamples, flags in
        // sampleRate, wave in sampleCount, dc in xValues and ad in yValues.
        assertEquals(sequence, bp.waveSamples);
        assertEquals(flags, bp.sampleRate);
        assertEquals(wave, bp.sampleCount);
        assertEquals(dc, bp.xValues);
        assertEquals(ad, bp.yValues);

        // The last-import marker is kept on the meter row.
        meter.setData("1,2,3.".getBytes());
        // Stores the meter's data bytes on its row, and a new findByMac reads them back.
        store.updateLastImport(meter);
        assertEquals("1,2,3.", new String(((Frame) store.findByMac(1, "00:11:22:AA:BB:CC").get(0)).getData()));

        // Without AF or IHB the pulse type comes from the meter's category.
        ArrayList<RowSeries> plain = new ArrayList<>();
        plain.add(new BloodPressureRecord(rows, new Date(at(0, 20, 0)), 118, 76, 64, false, 1));
        plain.add(new BloodPressureRecord(rows, new Date(at(0, 21, 0)), 125, 80, 115, false, 3));
        // No wave data is passed, and with the leading 0 the period comes back as 0 instead of 1.
        store.saveRecords(context, plain, meter, null, false, null, null, null, null, null, null, null, null, null,
                0, 0, 0.0, 0, 0.0, 0.0);
        ArrayList<BpRecord> all = records.getRecords(false);
        assertEquals(3, all.size());
        // Records come back oldest first: 7:30 at index 0, then 20:00 and 21:00, with categories 1
        // and 3 kept as result types.
        assertEquals(1, all.get(1).resultType);
        assertEquals(0, all.get(1).period);
        assertFalse(all.get(1).average);
        assertEquals(3, all.get(2).resultType);
    }

    @Test
    public void demoRowsStayApartAndDeleteByTimeAndDemoFlag() {
        SQLiteDatabase db = db();
        long time = at(1, 8, 0);
        ArrayList<MeasureRecord> rows = new ArrayList<>();
        rows.add(reading(time, 120, 80, 70, 0));
        // Same time as the previous row but flagged demo, so only the demo flag tells the two
        // apart.
        rows.add(reading(time, 150, 95, 90, 1));
        rows.add(reading(at(2, 8, 0), 110, 70, 60, 1));
        RecordDao.getInstance(db).recordTable.insertRecords(rows);

        RecordManager records = RecordManager.getInstance(db, false);
        // Counts are kept apart by the demo flag: one normal row and two demo rows.
        assertEquals(1, records.countRecords(false));
        assertEquals(2, records.countRecords(true));
        assertEquals(120.0, records.getRecords(false).get(0).sys, 0.0);
        assertEquals(110.0, records.getLatestRecord(1, true).sys, 0.0);

        // The delete of the record screen: same time, demo rows only.
        HashMap<String, String> where = new HashMap<>();
        where.put("m_datetime", Long.toString(time));
        where.put("isdemo", "1");
        StringBuilder clause = new StringBuilder();
        // Fills the clause and returns the matching arguments, which are then passed to delete on
        // the DAO's own database handle and table.
        String[] args = BarcodeBuilder.buildWhereClause(where, clause);
        MedicalRecordDao dao = (MedicalRecordDao) records.source;
        ((SQLiteDatabase) dao.handle).delete((String) dao.source, clause.toString(), args);
        // Only the demo row at that time is gone: the normal row with the same time and the older
        // demo row both stay.
        assertEquals(1, records.countRecords(false));
        assertEquals(1, records.countRecords(true));
        assertEquals(110.0, records.getRecords(true).get(0).sys, 0.0);
    }

    @Test
    public void recordsArePagedByALimitOrAnOffsetAlone() {
        ArrayList<MeasureRecord> rows = new ArrayList<>();
        // Days 3, 2 and 1 give systolic values 123, 122 and 121, inserted oldest first.
        for (int day = 3; day > 0; day--) {
            rows.add(reading(at(day, 8, 0), 120 + day, 80, 70, 0));
        }
        RecordDao.getInstance(db()).recordTable.insertRecords(rows);
        MedicalRecordDao dao = (MedicalRecordDao) RecordManager.getInstance(db(), false).source;

        ArrayList<MeasureRecord> first = dao.queryRecords("2", null, "2", false);
        // Results are oldest first, and a limit of 2 gives 123 and 122.
        assertEquals(Arrays.asList(123.0, 122.0), Arrays.asList(first.get(0).value1, first.get(1).value1));
        ArrayList<MeasureRecord> rest = dao.queryRecords("2", "1", null, false);
        // The offset alone skips one row, and 2 rows follow: 122 and 121.
        assertEquals(Arrays.asList(122.0, 121.0), Arrays.asList(rest.get(0).value1, rest.get(1).value1));
        assertEquals(2, rest.size());
    }

    @Test
    public void chineseDatesSuffixTheWholeDayField() {
        // The system date format decides the field order, and the Chinese locale prints the month
        // as a number, 3.
        Settings.System.putString(context.getContentResolver(), "date_format", "yyyy-MMM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.MARCH, 5);
        // Each field gets its own suffix character, and the day keeps its leading zero (05).
        assertEquals("2024\u5e74-3\u6708-05\u65e5",
                DateUtils.formatDate(context, Locale.CHINA, calendar.getTime(), false));
    }

    @Test
    public void analysisCountsTheRangeByTheRecordScreensLimits() {
        SQLiteDatabase db = db();
        ArrayList<MeasureRecord> rows = new ArrayList<>();
        rows.add(reading(at(0, 9, 0), 150, 85, 80, 0));   // high by systolic
        rows.add(reading(at(1, 9, 0), 125, 92, 70, 0));   // high by diastolic
        rows.add(reading(at(2, 9, 0), 118, 76, 66, 0));   // normal
        rows.add(reading(at(3, 9, 0), 85, 55, 60, 0));    // low
        rows.add(reading(at(10, 9, 0), 200, 120, 90, 0)); // before the range
        rows.add(reading(at(0, 9, 0), 200, 120, 90, 1));  // demo
        RecordDao dao = RecordDao.getInstance(db);
        dao.recordTable.insertRecords(rows);

        Date from = new Date(at(6, 12, 0));
        Date today = new Date(at(0, 0, 0));
        // The end date is today's midnight, yet today's 9:00 reading counts, so the whole end day
        // is included, while the reading from ten days ago falls before from.
        AnalysisResult result = dao.getAnalysisResult(from, today, context, false);
        assertEquals(4.0, result.totalCount, 0.0);
        assertEquals(2.0, result.high, 0.0);
        assertEquals(1.0, result.normalCount, 0.0);
        assertEquals(1.0, result.low, 0.0);
        // 478 / 4 = 119.5.
        assertEquals((150 + 125 + 118 + 85) / 4.0, result.avgSystolic, 1e-9);
        // 276 / 4 = 69.
        assertEquals((80 + 70 + 66 + 60) / 4.0, result.avgPulse, 1e-9);

        // A null start puts no lower bound on the query: all five normal rows, including the one
        // from ten days ago.
        assertEquals(5, dao.queryRecords(null, today, false).size());
        assertEquals(1, dao.queryRecords(from, today, true).size());
    }

    @Test
    public void upgradeFromVersionOneKeepsRows() {
        // Builds a version 1 file by hand under the name the helper opens, with rows in it, and
        // closes it before the helper opens it so the upgrade runs on open.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("TDLinkBP.db"), null);
        old.execSQL("CREATE TABLE diary (_id INTEGER PRIMARY KEY AUTOINCREMENT, diary_date INTEGER NOT NULL UNIQUE)");
        old.execSQL("CREATE TABLE medical_record (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,"
                + " m_type INTEGER NOT NULL DEFAULT 0, m_datetime INTEGER NOT NULL, value_1 REAL NOT NULL DEFAULT 0,"
                + " value_2 REAL NOT NULL DEFAULT 0, value_3 REAL NOT NULL DEFAULT 0, value_4 REAL NOT NULL DEFAULT 0,"
                + " value_5 REAL DEFAULT 0, measure_slot INTEGER, meter_profile_id INTEGER NOT NULL, raw_data TEXT,"
                + " rec_status INTEGER NOT NULL DEFAULT 0, isdemo INTEGER NOT NULL DEFAULT 0)");
        old.execSQL("CREATE TABLE meter_profile (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,"
                + " device_type TEXT NOT NULL, device_id TEXT NOT NULL, device_mac TEXT NOT NULL UNIQUE, last_import BLOB)");
        old.execSQL("CREATE TABLE demo_meter_profile (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,"
                + " device_type TEXT NOT NULL, device_id TEXT NOT NULL, device_mac TEXT NOT NULL UNIQUE, last_import BLOB)");
        old.execSQL("CREATE TABLE tele_health_system_url (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,"
                + " site_name TEXT NOT NULL, url TEXT NOT NULL, encryption INTEGER NOT NULL DEFAULT 1, encryption_key BLOB)");
        old.execSQL("INSERT INTO tele_health_system_url (site_name, url) VALUES ('Old', 'http://old.example/')");
        long time = at(1, 7, 0);
        old.execSQL("INSERT INTO medical_record (m_type, m_datetime, value_1, value_2, value_3, meter_profile_id)"
                + " VALUES (2, ?, 128, 82, 68, 1)", new Object[]{time});
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = db();
        assertEquals(13, db.getVersion());
        ArrayList<BpRecord> records = RecordManager.getInstance(db, false).getRecords(false);
        assertEquals(1, records.size());
        assertEquals(time, records.get(0).date.getTime());
        assertEquals(128.0, records.get(0).sys, 0.0);
        // Rows from before the upgrade read back with period -1.
        assertEquals(-1, records.get(0).period);
        // After the upgrade the first site is the first built-in one, not the row inserted into
        // the old table.
        assertEquals(AppConstants.siteNames[0], ConfigStore.getInstance(db, false).filterByLocale(context).get(0).key);
        assertEquals("06:00", setting(db, "MORNING_TIME_START"));
    }

    @Test
    public void csvHasTheHeaderAndOneQuotedLinePerReading() {
        // Preference "1" makes the CSV print pressures in kPa.
        PreferenceStore.putPreference(context, "PRESSURE_UNIT", "1");
        ArrayList<MeasureRecord> rows = new ArrayList<>();
        MeasureRecord fast = reading(at(1, 7, 0), 120, 75, 115, 0);
        fast.value4 = 1;
        rows.add(fast);
        MeasureRecord af = reading(at(0, 7, 0), 135, 90, 80, 0);
        af.value5 = 1;
        af.isAf = 1;
        rows.add(af);
        RecordDao.getInstance(db()).recordTable.insertRecords(rows);

        assertEquals(Arrays.asList("Date", "Time", "SYS", "DIA", "Pulse", "AVG", "IHB"),
                CsvExportThread.buildHeaderLabels(context));
        ArrayList<String> lines = CsvExportThread.buildRecordLines(context);
        assertEquals(2, lines.size());
        // Lines are oldest first. 120 and 75 mmHg print as 16.0 and 10.0 kPa, and the pulse prints
        // as bpm with one decimal.
        assertTrue(lines.get(0), lines.get(0).endsWith("\",\"16.0 kPa\",\"10.0 kPa\",\"115.0 bpm\",\"\",\"HI\""));
        assertTrue(lines.get(1), lines.get(1).endsWith("\",\"18.0 kPa\",\"12.0 kPa\",\"80.0 bpm\",\"AVG\",\"AF\""));
        // Seven quoted fields have six "," separators, so split gives 7 parts and 7 - 1 = 6.
        assertEquals(6, lines.get(0).split("\",\"").length - 1);
    }
}
