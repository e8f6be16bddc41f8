/*
 * Base for themed dialog fragments built with super(1). r() sets a thirty-day default scale, the
 * writable database and a RecordDao, and hands the DEMO_MODE preference to
 * ConfigStore.getInstance. A() refreshes locale from the current configuration each time it runs.
 */
package app.ui;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.i_2;

import app.data.ConfigStore;
import app.data.RecordDao;
import app.model.ScaleDay;
import app.util.DatabaseHelper;

import java.util.Locale;

public class LocaleDatabaseFragment extends ThemedDialogFragment {
   public RecordDao recordDao;
   public ScaleDay scaleDays;
   public SQLiteDatabase database;
   public Locale locale;

   public LocaleDatabaseFragment() {
      super(1);
   }

   @Override
   public void A() {
      super.A();
      // Subclasses that format dates read this field, so it tracks the configuration at the time
      // A() last ran.
      this.locale = this.h().getConfiguration().locale;
   }

   @Override
   public final void r(Bundle bundle) {
      super.r(bundle);
      this.scaleDays = ScaleDay.Thirdty;
      this.database = DatabaseHelper.getInstance(this.c()).getWritableDatabase();
      boolean demoMode = i_2.booleanPreference(this.c(), "DEMO_MODE", Boolean.FALSE);
      this.recordDao = RecordDao.getInstance(this.database);
      ConfigStore.getInstance(this.database, demoMode);
   }
}
