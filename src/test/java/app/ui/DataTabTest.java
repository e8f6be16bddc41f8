package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import app.data.ConfigStore;
import app.data.RecordDao;
import app.data.RecordManager;
import app.model.MeasureRecord;
import app.util.DatabaseHelper;
import app.util.PreferenceStore;

import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.TDLinkActivity;

import java.util.ArrayList;
import java.util.Calendar;

import host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J12/J14: the Data tab pages the stored readings, colours each by its level, and deletes one. */
@RunWith(RobolectricTestRunner.class)
public class DataTabTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        DatabaseHelper.instance = null;
        RecordManager.instance = null;
        RecordDao.instance = null;
        ConfigStore.instance = null;
    }

    private static long daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -days);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private void store(long time, double sys, double dia, double pulse, int score, int demo) {
        MeasureRecord record = new MeasureRecord();
        record.type = 2;
        record.datetime = time;
        record.value1 = sys;
        record.value2 = dia;
        record.value3 = pulse;
        record.value4 = score;
        record.isDemo = demo;
        ArrayList<MeasureRecord> rows = new ArrayList<>();
        rows.add(record);
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        RecordDao.getInstance(db).recordTable.insertRecords(rows);
    }

    /** Launches the app and taps the Data tab. */
    private RecordViewPagerFragment openDataTab() {
        TDLinkActivity activity = AppHost.<TDLinkActivity>launch().get();
        activity.tabHost.getTabWidget().getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecordPagerFragment stack = (RecordPagerFragment) activity.getFragmentManager().findFragmentByTag("FRAGMENT_RECORD_STACK");
        return (RecordViewPagerFragment) stack.getChildFragmentManager().findFragmentByTag("FRAGMENT_RECORD_VIEW_PAGER");
    }

    private static RecordFragment page(RecordViewPagerFragment pager, int position) {
        pager.viewPager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        for (android.app.Fragment fragment : pager.getChildFragmentManager().getFragments()) {
            if (fragment instanceof RecordFragment && fragment.getArguments().getInt("RECORD_POSITION") == position) {
                return (RecordFragment) fragment;
            }
        }
        throw new AssertionError("no page " + position);
    }

    private static int resourceOf(android.graphics.drawable.Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void pagerListsOldestToNewestAndOpensOnNewestOrLastImported() {
        store(daysAgo(3), 121, 71, 61, 0, 0);
        store(daysAgo(2), 122, 72, 62, 0, 0);
        store(daysAgo(1), 123, 73, 63, 0, 0);

        RecordViewPagerFragment pager = openDataTab();
        assertEquals(5, pager.pagerAdapter.getCount());
        assertEquals(3, pager.viewPager.getCurrentItem());
        assertEquals("123/73", page(pager, 3).bpText.getText().toString());
        assertEquals("121/71", page(pager, 1).bpText.getText().toString());
        // The empty end pages bounce back to the nearest reading.
        pager.viewPager.setCurrentItem(4);
        assertEquals(3, pager.viewPager.getCurrentItem());

        PreferenceStore.putPreference(context, "LASTED_IMPORT_HAPPENED", 1);
        PreferenceStore.putPreference(context, "LASTED_IMPORT_OR_MEASURE_DATETIME", daysAgo(2) / 1000 * 1000);
        PreferenceStore.putPreference(context, "LASTED_IMPORT_OR_MEASURE_SYS", 122);
        PreferenceStore.putPreference(context, "LASTED_IMPORT_OR_MEASURE_DIA", 72);
        PreferenceStore.putPreference(context, "LASTED_IMPORT_OR_MEASURE_PLUSE", 62);
        assertEquals(2, openDataTab().viewPager.getCurrentItem());
    }

    @Test
    public void colourBandAndPulseIconFollowRangesAndPulseType() {
        store(daysAgo(3), 150, 80, 72, 4, 0);
        store(daysAgo(2), 125, 70, 115, 1, 0);
        store(daysAgo(1), 85, 55, 70, 0, 0);

        RecordViewPagerFragment pager = openDataTab();
        RecordFragment high = page(pager, 1);
        assertEquals(R.drawable.red, resourceOf(high.recordLayout.getBackground()));
        assertEquals(R.drawable.af, resourceOf(high.pulseDetailIcon.getDrawable()));
        RecordFragment normal = page(pager, 2);
        assertEquals(R.drawable.green, resourceOf(normal.recordLayout.getBackground()));
        assertEquals(R.drawable.analysis_icon_hi, resourceOf(normal.pulseDetailIcon.getDrawable()));
        RecordFragment low = page(pager, 3);
        assertEquals(R.drawable.yello, resourceOf(low.recordLayout.getBackground()));
        assertEquals(View.INVISIBLE, low.pulseDetailIcon.getVisibility());
    }

    @Test
    public void deleteRemovesOnlyTheReadingWithThatTimeAndDemoFlag() {
        long time = daysAgo(1) / 1000 * 1000;
        store(daysAgo(2), 120, 80, 70, 0, 0);
        store(time, 130, 85, 75, 0, 0);
        store(time, 140, 90, 80, 0, 1);

        RecordViewPagerFragment pager = openDataTab();
        page(pager, 2).deleteButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RecordManager records = RecordManager.getInstance(DatabaseHelper.getInstance(context).getWritableDatabase(), false);
        assertEquals(1, records.countRecords(false));
        assertEquals(120.0, records.getRecords(false).get(0).sys, 0.0);
        assertEquals(1, records.countRecords(true));
        assertEquals(3, pager.pagerAdapter.getCount());
    }
}
