/*
 * Singleton over the settings table. getInstance creates one store, saveConfig writes name and
 * value pairs row by row, and filterByLocale reads the telehealth site rows through a second table
 * accessor on the same database. Both reach the database through the handle held by confTable, so
 * the first getInstance call must pass an open database.
 */
package app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.data2.BarcodeBuilder;
import app.data2.MedicalRecordDao;
import app.model.Attachment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The setting table and the telehealth sites. Demo and real data share both tables.
 */
public final class ConfigStore {
    /**
     * Set only by getInstance.
     */
    public static ConfigStore instance;

    public final BarcodeBuilder confTable;

    public ConfigStore(SQLiteDatabase database, boolean demo) {
        this.confTable = new MedicalRecordDao(database, 2);
    }

    /**
     * Only the first call's arguments take effect.
     */
    public static synchronized ConfigStore getInstance(SQLiteDatabase database, boolean demo) {
        // synchronized stops two threads from both seeing null and building two stores.
        if (instance == null) {
            instance = new ConfigStore(database, demo);
        }
        return instance;
    }

    /**
     * Writes each entry as the setting row of that name, replacing an existing one. Integers are
     * stored in conf_int_value with type 2, everything else as a string with type 1.
     */
    public void saveConfig(HashMap config) {
        SQLiteDatabase database = (SQLiteDatabase) confTable.handle;
        for (Object name : config.keySet()) {
            Object value = config.get(name);
            HashMap row = new HashMap();
            row.put("conf_name", name);
            // Only an Integer takes the int column: a Long 5 and a String "5" both go to
            // conf_str_value as "5", and a null value is stored as a null string.
            if (value instanceof Integer) {
                row.put("conf_value_type", 2);
                row.put("conf_int_value", value);
            } else {
                row.put("conf_value_type", 1);
                row.put("conf_str_value", value == null ? null : value.toString());
            }
            // CONFLICT_REPLACE deletes any row that clashes on a unique constraint before
            // inserting, so saving a name twice keeps the last value.
            database.insertWithOnConflict((String) confTable.source, null, BarcodeBuilder.toContentValues(row),
                    SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * The telehealth sites. The site rows carry no locale, so every row is returned.
     */
    public ArrayList<Attachment> filterByLocale(Context context) {
        return new MedicalRecordDao((SQLiteDatabase) confTable.handle, 3).queryTeleHealthUrls();
    }
}
