/*
 * Drives the settings tab's data buttons: demo data and reset are checked against the
 * medical_record table and the Data tab's page count, and export is checked by reading back the
 * CSV file behind the shared Uri. The helpers keep the order of steps the tests need.
 * openSettingTab launches the app and taps tab 4, confirm taps a button and then the positive
 * button of the newest alert dialog, and rows counts records with a raw SQL condition. Each step
 * idles the main looper so that posted UI work has run before it is asserted.
 */
package app.ui;

import static app.ui.DataTabTest.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;

import app.util.DatabaseHelper;
import app.util.PreferenceStore;

import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.TDLinkActivity;

import host.AppHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J30/J31: demo data and reset from the settings, and the CSV export shared through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDataTest {
    private Context context;
    private TDLinkActivity activity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppHost.newProcess();
        // The first-run help has been seen.
        SettingFragment.helpDialogState = 3;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SQLiteDatabase db() {
        // Uses the same DatabaseHelper instance the app writes through, so the counts see the
        // app's writes.
        return DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    private int rows(String where) {
        // The condition is concatenated into the SQL, and callers pass fixed text such as "isdemo
        // = 1" or "1 = 1", which is always true and counts every row. COUNT(*) always returns one
        // row, so moveToFirst succeeds even on an empty table and the count is then 0.
        Cursor cursor = db().rawQuery("SELECT COUNT(*) FROM medical_record WHERE " + where, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /** Launches the app and taps the Setting tab. */
    private SettingFragment openSettingTab() {
        activity = AppHost.<TDLinkActivity>launch().get();
        // Child 4 of the tab widget is the Setting tab. The fragment is looked up only after the
        // idle, because the tab switch is posted.
        activity.tabHost.getTabWidget().getChildAt(4).performClick();
        idle();
        return (SettingFragment) activity.p().a("FRAGMENT_SETTING");
    }

    /** Taps the button and answers Yes to its confirmation. */
    private static void confirm(android.view.View button) {
        button.performClick();
        // The confirmation must be the most recent alert dialog. The idle afterwards lets the
        // confirmed action finish before the caller checks the database.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The number of pages the Data tab shows: the readings and an empty page at each end. */
    private int dataPages() {
        // Child 1 is the Data tab, and opening it leaves that tab current.
        activity.tabHost.getTabWidget().getChildAt(1).performClick();
        idle();
        RecordPagerFragment stack = (RecordPagerFragment) activity.getFragmentManager().findFragmentByTag("FRAGMENT_RECORD_STACK");
        RecordViewPagerFragment pager = stack == null ? null : (RecordViewPagerFragment) stack.getChildFragmentManager().findFragmentByTag("FRAGMENT_RECORD_VIEW_PAGER");
        // When no record stack exists, the Data tab shows no pager and the count is 0, which the
        // reset check relies on. Otherwise, for example, 5 readings give 7 pages.
        return stack == null ? 0 : pager.pagerAdapter.getCount();
    }

    @Test
    public void demoDataReplacesTheReadingsAndResetClearsEverything() {
        // One real reading, stored with isdemo 0, which the demo data must remove.
        DataTabTest.store(context, at(1, 8, 0).getTime(), 120, 80, 70, 0, 0);
        SettingFragment settings = openSettingTab();

        confirm(settings.demoButton);
        assertEquals(true, PreferenceStore.getPreference(context, "DEMO_MODE", false));
        assertEquals(0, rows("isdemo = 0"));
        int demo = rows("isdemo = 1");
        assertTrue(demo > 0);
        // The two extra pages are the empty page at each end.
        assertEquals(demo + 2, dataPages());

        // dataPages left the Data tab current, so the Setting tab is tapped again. The earlier
        // fragment reference is still used for the reset button.
        activity.tabHost.getTabWidget().getChildAt(4).performClick();
        idle();
        confirm(settings.resetButton);
        assertEquals(false, PreferenceStore.getPreference(context, "DEMO_MODE", true));
        // "1 = 1" counts every row, so reset must have removed both demo and real readings.
        assertEquals(0, rows("1 = 1"));
        assertEquals(0, dataPages());
    }

    @Test
    public void exportSharesTheReadingsAsCsv() throws Exception {
        DataTabTest.store(context, at(2, 8, 0).getTime(), 118, 76, 64, 0, 0);
        DataTabTest.store(context, at(1, 21, 0).getTime(), 150, 95, 115, 1, 0);
        SettingFragment settings = openSettingTab();
        // Drains every activity started so far, so that the first activity found after the export
        // is the export's chooser.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the start's permission request
        }

        settings.exportButton.performClick();
        idle();
        // The progress dialog shows while the file is written.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.progress_bar));
        Intent chooser = null;
        // Polls up to 250 times at 20 ms (about 5 seconds), because the file is written away from
        // the main thread and the chooser starts only when writing is done. If it never starts,
        // chooser stays null and the getAction call below fails the test.
        for (int i = 0; i < 250 && chooser == null; i++) {
            Thread.sleep(20);
            idle();
            chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // By the time the chooser starts, the progress dialog fragment has been removed.
        assertNull(activity.p().a("FRAGMENT_PROCESS_DIALOG"));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("application/csv", share.getType());
        // The read grant lets the receiving app open the content Uri.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        // The space in the file name appears as %20, under the provider's documents path.
        assertEquals("content://com.velveria.tdlink.bp.fileprovider/documents/MbH%20BP_measurement.csv", files.get(0).toString());

        // The Uri names the exported file, whose rows are read from where the provider serves it.
        Cursor shared = context.getContentResolver().query(files.get(0), null, null, null, null);
        // The provider's DISPLAY_NAME column gives the plain file name, which is then resolved
        // under the app's external Documents directory.
        shared.moveToFirst();
        String name = shared.getString(shared.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
        shared.close();
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), name);
        List<String> lines = new ArrayList<>();
        // The file is read as UTF-8 because its first line starts with a byte order mark.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                lines.add(line);
            }
        }
        // Dates are expected as M/d/yy in the US locale and times in 12-hour form, such as "8:00
        // AM".
        SimpleDateFormat day = new SimpleDateFormat("M/d/yy", Locale.US);
        // Expected rows: the header after the byte order mark, then one row per reading in the
        // order they were stored here. Every field is quoted, pressures end in " mmHg", pulse is a
        // decimal ending in " bpm", AVG is empty, and IHB is "HI" only for the reading stored with
        // 1 in its fifth argument.
        assertEquals(Arrays.asList("\ufeffDate,Time,SYS,DIA,Pulse,AVG,IHB",
                "\"" + day.format(at(2, 8, 0)) + "\",\"8:00 AM\",\"118 mmHg\",\"76 mmHg\",\"64.0 bpm\",\"\",\"\"",
                "\"" + day.format(at(1, 21, 0)) + "\",\"9:00 PM\",\"150 mmHg\",\"95 mmHg\",\"115.0 bpm\",\"\",\"HI\""), lines);
    }
}
