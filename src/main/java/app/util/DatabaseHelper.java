/*
 * Creates and migrates the app's SQLite database through SQLiteOpenHelper, handing out one shared
 * helper from getInstance. onCreate cuts one long script into statements and runs them, then seeds
 * default settings and site URLs. onUpgrade drops the full-text table, applies each schema step
 * above the stored version, and ends by calling onCreate so that missing tables and seed rows
 * appear. The seed methods insert only into an empty table, which is why upgrades delete
 * tele_health_system_url before reseeding it. Any SQLException is logged and rethrown.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.config.AppConstants;

/**
 * getInstance returns one shared helper; the public constructor builds a separate helper on each
 * call.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DbHelper";
    private static final String DATABASE_NAME = "TDLinkBP.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file and calls
     * onUpgrade with the stored value when the file is older.
     */
    private static final int DATABASE_VERSION = 13;

    /**
     * Holds the helper that getInstance hands out; it stays null until the first call.
     */
    public static DatabaseHelper instance;

    public DatabaseHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that two threads calling at once cannot each build a helper. The context
     * from the first call is the one kept; contexts passed on later calls are ignored.
     */
    public static synchronized DatabaseHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new DatabaseHelper(ctx);
        }

        return instance;
    }

    /**
     * Called when the database is created for the first time. This is where the creation of tables and the initial population of the tables should happen.
     *
     * @param db The database.
     */

    @Override
    public final void onCreate(SQLiteDatabase db) {
        try {
            // The script is one string cut at each semicolon because execSQL runs one statement
            // per call. Every table except faq_fts uses IF NOT EXISTS, so the script can run again
            // over an existing schema, as onUpgrade does; faq_fts has no such guard and depends on
            // onUpgrade dropping it first.
            for (String sql : (" CREATE TABLE IF NOT EXISTS diary ( _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, diary_date INTEGER          NOT NULL UNIQUE,                           eat_category_fruits INTEGER          NOT NULL DEFAULT 0,                        eat_category_grains INTEGER          NOT NULL DEFAULT 0,                        eat_category_vegetables INTEGER          NOT NULL DEFAULT 0,                        eat_category_protein INTEGER          NOT NULL DEFAULT 0,                        eat_category_dairy INTEGER          NOT NULL DEFAULT 0,                        exercise_time INTEGER          NOT NULL DEFAULT 0,                        medication INTEGER          NOT NULL DEFAULT -1,\t                   phaseii INTEGER          NOT NULL DEFAULT 0,                        plan_category INTEGER          NOT NULL DEFAULT 0,                        Carbs INTEGER          NOT NULL DEFAULT 0,                        intensity INTEGER          NOT NULL DEFAULT 0,                        duration INTEGER          NOT NULL DEFAULT 30,                       dosage INTEGER          NOT NULL DEFAULT 10,                       insulin_type INTEGER          NOT NULL DEFAULT 0,                        note TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   isdemo INTEGER          NOT NULL DEFAULT 0 );"
                    + "                       CREATE VIRTUAL TABLE faq_fts USING FTS3 ( keyword, question);"
                    + " CREATE TABLE IF NOT EXISTS medical_record ( _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, m_type INTEGER          NOT NULL DEFAULT 0,                        m_datetime INTEGER          NOT NULL,                                  value_1 REAL             NOT NULL DEFAULT 0,                        value_2 REAL             NOT NULL DEFAULT 0,                        value_3 REAL             NOT NULL DEFAULT 0,                        value_4 REAL             NOT NULL DEFAULT 0,                        value_5 REAL             DEFAULT 0,                                 measure_slot INTEGER,                                                    meter_profile_id INTEGER          NOT NULL,                                  raw_data TEXT,                                                       rec_status INTEGER          NOT NULL DEFAULT 0,\t\t                   data_sys_id TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   isdemo INTEGER          NOT NULL DEFAULT 0,                        is_af INTEGER          NOT NULL DEFAULT 0,                        ppis_ihb INTEGER          NOT NULL DEFAULT 0,                        sig_quality TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   pp_num TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   pp_mean TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   pp_std TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   sn_list TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   sn4b_list TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   sn4c_list TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   rrpoint_list TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   peak_list TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   trend_data TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   point_wave TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   point_dc TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   point_ad TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   ismorning INTEGER          NOT NULL DEFAULT -1 );"
                    + "                      CREATE TABLE IF NOT EXISTS meter_profile ( _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, device_type TEXT             NOT NULL,                                  device_id TEXT             NOT NULL,                                  device_mac TEXT             NOT NULL UNIQUE,                           device_extension INTEGER          NOT NULL DEFAULT 1,\t                   last_import BLOB );"
                    + "                                                      CREATE TABLE IF NOT EXISTS demo_meter_profile ( _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, device_type TEXT             NOT NULL,                                  device_id TEXT             NOT NULL,                                  device_mac TEXT             NOT NULL UNIQUE,                           device_extension INTEGER          NOT NULL DEFAULT 1,\t                   last_import BLOB );"
                    + "                                                      CREATE TABLE IF NOT EXISTS plan ( _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, start_date INTEGER          NOT NULL,                                  end_date INTEGER          NOT NULL,                                  glucose_ac_target_low REAL             NOT NULL DEFAULT 70,                       glucose_ac_target_high REAL             NOT NULL DEFAULT 100,                      glucose_pc_target_low REAL             NOT NULL DEFAULT 70,                       glucose_pc_target_high REAL             NOT NULL DEFAULT 140,                      glucose_am_target_low REAL             NOT NULL DEFAULT 70,                       glucose_am_target_high REAL             NOT NULL DEFAULT 140,                      glucose_pm_target_low REAL             NOT NULL DEFAULT 70,                       glucose_pm_target_high REAL             NOT NULL DEFAULT 140,                      systolic_target_low REAL             NOT NULL DEFAULT 110,                      systolic_target_high REAL             NOT NULL DEFAULT 140 );"
                    + " CREATE TABLE IF NOT EXISTS setting ( _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, conf_name TEXT             NOT NULL UNIQUE,                           conf_value_type INTEGER          NOT NULL,                                  conf_int_value INTEGER,                                                    conf_str_value TEXT,                                                       conf_ft_value REAL,                                                       conf_byte_value BLOB );"
                    + "                                                      CREATE TABLE IF NOT EXISTS note_message ( _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, category INTEGER          NOT NULL,                           content TEXT             NOT NULL );"
                    + "                                 CREATE TABLE IF NOT EXISTS medical_record_note ( _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, medical_record_id INTEGER          NOT NULL,                                  category INTEGER          NOT NULL,                                  content TEXT             NOT NULL,\t                                isdemo INTEGER          NOT NULL DEFAULT 0 );"
                    + "                       CREATE TABLE IF NOT EXISTS tele_health_system_url ( _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, site_name TEXT             NOT NULL,                                  url TEXT             NOT NULL,                                  encryption INTEGER          NOT NULL DEFAULT 1,                        encryption_key BLOB );").split(";")) {

                // Skips any piece that is empty after trimming, so padding or a stray semicolon
                // never reaches execSQL.
                if (!"".equals(sql.trim())) {
                    db.execSQL(sql);
                }
            }
            // Seeding comes after every CREATE because both methods query their tables; each
            // inserts only when its table has no rows.
            insertDefaultSettings(db);
            insertDefaultUrls(db);
        } catch (SQLException sqle) {
            Log.e(TAG, sqle.getMessage(), sqle);
            // Rethrown after logging so that SQLiteOpenHelper, which runs onCreate and onUpgrade
            // inside a transaction, rolls the work back and does not record the new version.
            throw sqle;
        }
    }

    /**
     * Called when the database needs to be upgraded.
     *
     * @param db         The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Dropped first because onCreate, called at the end, creates faq_fts without IF NOT
            // EXISTS and would fail if the old table were still there.
            db.execSQL(" DROP TABLE IF EXISTS faq_fts;");

            // Each block runs when the stored version is below its number, so a file at version 1
            // goes through every block in order, while a file at version 8 runs only the blocks
            // for 9 to 13. Each ALTER TABLE ADD expects its column to be absent; adding a column
            // that already exists throws SQLException.
            if (oldVersion < 2) {
                for (String sql:" ALTER TABLE medical_record ADD point_wave TEXT;".split(";")) {
                    if (!"".equals(sql.trim())) {
                        db.execSQL(sql);
                    }
                }
            }

            if (oldVersion < 3) {
                for (String sql:" ALTER TABLE medical_record ADD point_dc TEXT; ALTER TABLE medical_record ADD point_ad TEXT;".split(";")) {
                    if (!"".equals(sql.trim())) {
                        db.execSQL(sql);
                    }
                }
            }

            // The URL table is emptied before reseeding because insertDefaultUrls inserts only
            // into an empty table, so without the delete the old rows would stay. The same pair
            // repeats at 6, 8, 11, 12 and 13, so an upgrade from version 3 reseeds six times and
            // still ends with one current set.
            if (oldVersion < 4) {
                db.delete("tele_health_system_url", null, null);
                insertDefaultUrls(db);
            }

            if (oldVersion < 5) {
                for (String sql:" ALTER TABLE medical_record ADD peak_list TEXT;".split(";")) {
                    if (!"".equals(sql.trim())) {
                        db.execSQL(sql);
                    }
                }
            }

            if (oldVersion < 6) {
                db.delete("tele_health_system_url", null, null);
                insertDefaultUrls(db);
            }

            // Adds data_sys_id to medical_record and fills it in for the rows that exist at this
            // point.
            if (oldVersion < 7) {
                fixDataSysId(db);
            }

            if (oldVersion < 8) {
                db.delete("tele_health_system_url", null, null);
                insertDefaultUrls(db);
            }

            // These columns are already part of the medical_record that onCreate builds, so only
            // files older than version 9 need this step.
            if (oldVersion < 9) {
                addSignalColumns(db);
            }

            if (oldVersion < 10) {
                // Added here as plain INTEGER with no default, so rows that exist before the
                // upgrade hold NULL, while a table built by onCreate declares the column NOT NULL
                // DEFAULT 1.
                db.execSQL(" ALTER TABLE meter_profile ADD device_extension INTEGER;");
                db.execSQL(" ALTER TABLE demo_meter_profile ADD device_extension INTEGER;");
            }

            if (oldVersion < 11) {
                db.delete("tele_health_system_url", null, null);
                insertDefaultUrls(db);
            }

            if (oldVersion < 12) {
                db.delete("tele_health_system_url", null, null);
                insertDefaultUrls(db);
            }

            if (oldVersion < 13) {
                db.delete("tele_health_system_url", null, null);
                insertDefaultUrls(db);
            }

            // Runs the creation script last: IF NOT EXISTS leaves existing tables alone, faq_fts
            // is rebuilt empty, tables that are new since the stored version get created, and the
            // seed methods fill only empty tables.
            onCreate(db);
        } catch (SQLException sqle) {
            Log.e(TAG, sqle.getMessage(), sqle);
            throw sqle;
        }
    }

    /**
     * Seeds three setting rows, PRESSURE_UNIT, MORNING_TIME_START and MORNING_TIME_END, each with
     * conf_value_type 1 and a string value, but only when setting has no rows at all. When
     * onUpgrade's closing onCreate calls it again on a populated table, it does nothing.
     */
    public static void insertDefaultSettings(SQLiteDatabase db) {
        String sql;
        Cursor cursor;

        int n;

        // Only the row count is needed, so just _id is fetched, and the cursor is closed before
        // any insert.
        cursor = db.query("setting", new String[] {
                        "_id"
                }, null, null, null, null, null
        );
        cursor.moveToFirst();
        n = cursor.getCount();
        cursor.close();

        if (n <= 0) {
            sql = " INSERT INTO setting"
                    .concat(" ( conf_name")
                    .concat(", conf_value_type")
                    .concat(", conf_str_value")
                    .concat(") ")

            .concat(" VALUES")
            .concat("(")
                    .concat("  'PRESSURE_UNIT'")
                    .concat(", 1")
                    .concat(", '0'")
                    .concat(");")

            .concat(" INSERT INTO setting")
                    .concat(" ( conf_name")
                    .concat(", conf_value_type")
                    .concat(", conf_str_value")
                    .concat(") ")

            .concat(" VALUES")
                .concat("(")
                    .concat("'MORNING_TIME_START'")
                    .concat(", 1")
                    .concat(", '06:00'")
                    .concat(");")

            .concat(" INSERT INTO setting")
                    .concat(" ( conf_name")
                    .concat(", conf_value_type")
                    .concat(", conf_str_value")
                    .concat(") ")

            .concat(" VALUES")
                .concat("(")
                    .concat("'MORNING_TIME_END'")
                    .concat(", 1")
                    .concat(", '09:00'")
                    .concat(");");

            // The three INSERTs are split on semicolons and run one at a time, as in onCreate.
            // conf_name is UNIQUE, so running them over existing rows would throw; the empty-table
            // check above prevents that.
            for (String s:sql.split(";")) {
                if (!"".equals(s.trim())) {
                    db.execSQL(s);
                }
            }
        }
    }

    /**
     * Fills tele_health_system_url from four parallel arrays in AppConstants, one row per index of
     * siteNames, and only when the table is empty.
     */
    public static void insertDefaultUrls(SQLiteDatabase db) {
        Cursor cursor;
        ContentValues cv;

        int n;

        cursor = db.query("tele_health_system_url", new String[] {"_id"}, null, null, null, null, null);
        cursor.moveToFirst();
        n = cursor.getCount();
        cursor.close();

        if (n <= 0) {
            // siteNames sets the row count, so siteUrls, encryptionTypes and encryptionKeys need
            // at least as many entries or the index lookups throw.
            for (int i = 0, j = AppConstants.siteNames.length; i < j; i++) {
                cv = new ContentValues();
                cv.put("site_name", AppConstants.siteNames[i]);
                cv.put("url",       AppConstants.siteUrls[i]);
                cv.put("encryption", Integer.valueOf(AppConstants.encryptionTypes[i]));
                cv.put("encryption_key", AppConstants.encryptionKeys.get(i));
                // insertOrThrow raises SQLException when a row breaks a constraint, e.g. a null
                // site_name or url against NOT NULL; onCreate and onUpgrade then log it and
                // rethrow it.
                db.insertOrThrow("tele_health_system_url", null, cv);
            }
        }
    }

    /**
     * Upgrade step for files older than version 7: it adds data_sys_id, then visits every
     * medical_record row and sets that column to an empty string, with one update per row keyed by
     * _id.
     */
    public static void fixDataSysId(SQLiteDatabase db) {
        Cursor cursor;
        ContentValues cv;

        int id;

        db.execSQL(" ALTER TABLE medical_record ADD data_sys_id TEXT; ALTER TABLE diary");
        cursor = db.rawQuery(" SELECT * FROM medical_record;", null);
        // moveToNext starts before the first row, so on an empty table the loop body never runs
        // and only the column is added.
        while (cursor.moveToNext()) {
            id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            cv = new ContentValues();
            cv.put("data_sys_id", "");
            // The int _id from the cursor is concatenated into the WHERE clause, and _id is the
            // primary key, so each update touches exactly one row.
            db.update("medical_record", cv, "" +
                    "_id = " + id, null);
        }

        cursor.close();
    }

    /**
     * Adds the version 9 signal columns, with trend_data and ismorning. is_af, ppis_ihb and
     * ismorning carry a default because SQLite can add a NOT NULL column only when it has a
     * non-null default.
     */
    public static void addSignalColumns(SQLiteDatabase db) {
        // Twelve columns are added with one execSQL call each. Because ALTER TABLE ADD fails on a
        // column that already exists, this method is reached only for files below version 9.
        db.execSQL(" ALTER TABLE medical_record ADD sn_list TEXT;");
        db.execSQL(" ALTER TABLE medical_record ADD sn4b_list TEXT;");
        db.execSQL(" ALTER TABLE medical_record ADD sn4c_list TEXT;");
        db.execSQL(" ALTER TABLE medical_record ADD rrpoint_list TEXT;");
        db.execSQL(" ALTER TABLE medical_record ADD is_af INTEGER NOT NULL DEFAULT 0;");
        db.execSQL(" ALTER TABLE medical_record ADD pp_num TEXT;");
        db.execSQL(" ALTER TABLE medical_record ADD pp_mean TEXT;");
        db.execSQL(" ALTER TABLE medical_record ADD pp_std TEXT;");
        db.execSQL(" ALTER TABLE medical_record ADD sig_quality TEXT;");
        db.execSQL(" ALTER TABLE medical_record ADD ppis_ihb INTEGER NOT NULL DEFAULT 0;");
        db.execSQL(" ALTER TABLE medical_record ADD trend_data TEXT;");
        db.execSQL(" ALTER TABLE medical_record ADD ismorning INTEGER NOT NULL DEFAULT -1;");
    }
}
