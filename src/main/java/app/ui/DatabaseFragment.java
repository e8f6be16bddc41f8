/*
 * Sets up data access in r(): a seven-day default scale, the writable database from DatabaseHelper
 * and the RecordDao built on it. ConfigStore.getInstance also receives the DEMO_MODE preference,
 * and its return value is not kept.
 */
package app.ui;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.e_2;
import android.support.v4.app.i_2;

import app.data.ConfigStore;
import app.data.RecordDao;
import app.model.ScaleDay;
import app.util.DatabaseHelper;

import java.util.Locale;

public class DatabaseFragment extends e_2 {
   public RecordDao recordDao;
   public ScaleDay scaleDays;
   public SQLiteDatabase database;
   public Locale locale;

   @Override
   public final void r(Bundle bundle) {
      super.r(bundle);
      this.scaleDays = ScaleDay.Seven;
      this.database = DatabaseHelper.getInstance(this.c()).getWritableDatabase();
      boolean demoMode = i_2.booleanPreference(this.c(), "DEMO_MODE", Boolean.FALSE);
      this.recordDao = RecordDao.getInstance(this.database);
      ConfigStore.getInstance(this.database, demoMode);
   }
}
