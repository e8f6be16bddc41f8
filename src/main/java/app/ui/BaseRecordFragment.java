/*
 * Base for record screens: its r callback opens a writable database through DatabaseHelper, reads
 * DEMO_MODE with false as the default, and obtains the RecordManager and ConfigStore singletons
 * for that database and flag. It keeps the manager in dataStore for subclasses.
 */
package app.ui;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import app.data.ConfigStore;
import app.data.RecordManager;
import app.util.DatabaseHelper;

import java.util.Locale;

public class BaseRecordFragment extends android.support.v4.app.e_2 {
    public SQLiteDatabase database;
    public RecordManager dataStore;

    @Override
    public void A() {
        F = true;
        Locale locale = h().getConfiguration().locale;
    }

    @Override
    public void r(Bundle savedInstanceState) {
        super.r(savedInstanceState);
        this.database = DatabaseHelper.getInstance(this.c()).getWritableDatabase();
        boolean demoMode = android.support.v4.app.i_2.booleanPreference(this.c(), "DEMO_MODE", false);

        this.dataStore = RecordManager.getInstance(this.database, demoMode);

        ConfigStore.getInstance(this.database, demoMode);
    }
}
