/*
 * Exercises saving settings and uploading readings. Edits on the settings tab are saved, kept or
 * dropped through the leave prompt and read back from the setting table, the preferences and a
 * second launch. The site wheel and a typed URL choose the upload target. "Upload now", and auto
 * upload after an import, send records to a local TelehealthServer. A new server is made in setUp
 * and stopped in tearDown, so its received list starts empty in every test. The helpers press
 * dialog buttons, turn wheels, insert meter_profile rows and readings through the DAO, and reach
 * background threads by idling the main looper between sleeps or yields.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.NumberPicker;

import app.config.MeterLink;
import app.data.DataLayerTest;
import app.data2.MedicalRecordDao;
import app.model.MeasureRecord;
import app.util.DatabaseHelper;
import app.util.PreferenceStore;

import com.velveria.tdlink.bp.ImportActivity;
import com.velveria.tdlink.bp.ImportMeterRecordService;
import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.TDLinkActivity;
import com.velveria.tdlink.bp.UploadActivity;
import com.velveria.tdlink.bp.UploadRecordService;

import host.AppHost;
import host.BpMeter;
import host.TelehealthServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J28/J29/J32: settings saved through the leave prompt, and "upload now" against the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class SettingsUploadTest {
    private Context context;
    private TelehealthServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppHost.newProcess();
        // The first-run help has been seen.
        SettingFragment.helpDialogState = 3;
        server = new TelehealthServer(0);
        server.mapGateway("1122334455667788");
    }

    /** The next activity the app started of this class; others before it (the start's permission request) are passed over. */
    private static Intent started(Class<?> type) {
        Intent intent;
        // Reads the queue at least once. Intents of other classes are consumed and dropped, and an
        // empty queue ends the loop with null, which fails the assertion.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && !intent.getComponent().getClassName().equals(type.getName()));
        assertNotNull(intent);
        return intent;
    }

    /** Runs the main looper until the condition holds, for at most a minute. */
    private static void await(String what, BooleanSupplier condition) {
        // Uses wall-clock time with a 60000 ms limit. Each pass idles the main looper and then
        // yields, so background threads get to run between checks.
        long start = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() - start > 60000L) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    @After
    public void tearDown() {
        // Runs after every test, including a failed one, so the server never outlives its test.
        server.stop();
    }

    private SQLiteDatabase db() {
        return DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /** Launches the app and taps the Setting tab. */
    private SettingFragment openSettingTab(TDLinkActivity activity) {
        activity.tabHost.getTabWidget().getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingFragment) activity.p().a("FRAGMENT_SETTING");
    }

    private static void press(AlertDialog dialog, int button) {
        // The idle lets the button's click handler run before the caller asserts anything.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a wheel button, turns its wheel to the value and taps OK. */
    private static void pick(View button, int value) {
        button.performClick();
        AlertDialog wheel = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(wheel).getView()).setValue(value);
        press(wheel, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void settingsAreSavedThroughTheLeavePromptAndReadBack() {
        TDLinkActivity activity = AppHost.<TDLinkActivity>launch().get();
        SettingFragment settings = openSettingTab(activity);
        // The age is stored as a birth year, so picking 30 must be saved as this year minus 30.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The default age is shown as an age, like a picked one.
        assertEquals("45", settings.ageButton.getText().toString());

        // Tapping kPa changes PRESSURE_UNIT to "1", as read back after the save.
        settings.kpaButton.performClick();
        pick(settings.ageButton, 30);
        // Wheel value 2 is saved as IMPORT_EXTENSION=2 and shown after a reload as "User 3".
        pick(settings.extensionButton, 2);
        settings.clearSwitch.performClick();
        settings.autoUploadSwitch.performClick();
        // Another tab asks first; Cancel stays on the settings with the edits.
        activity.tabHost.getTabWidget().getChildAt(0).performClick();
        // The negative button keeps the Setting tab and saves nothing, so PRESSURE_UNIT still
        // reads "0".
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("TAB_SETTING", activity.tabHost.getCurrentTabTag());
        assertEquals("0", PreferenceStore.getPreference(context, "PRESSURE_UNIT", "0"));
        // Back asks too; Yes saves.
        activity.onBackPressed();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        // Each setting row holds either a string or an int. The row text takes conf_str_value
        // unless it is null, and then conf_int_value.
        Cursor cursor = db().rawQuery("SELECT conf_name, conf_str_value, conf_int_value FROM setting WHERE conf_name IN (?, ?, ?)",
                new String[]{"PRESSURE_UNIT", "AGE", "IMPORT_EXTENSION"});
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0) + "=" + (cursor.isNull(1) ? cursor.getInt(2) : cursor.getString(1)));
        }
        cursor.close();
        // Sorts in natural order, so the comparison does not depend on the order the query returns
        // rows.
        rows.sort(null);
        assertEquals(Arrays.asList("AGE=" + (year - 30), "IMPORT_EXTENSION=2", "PRESSURE_UNIT=1"), rows);
        assertEquals("1", PreferenceStore.getPreference(context, "PRESSURE_UNIT", "0"));
        assertEquals(true, PreferenceStore.getPreference(context, "AUTO_DELETE", false));
        assertEquals(true, PreferenceStore.getPreference(context, "AUTO_UPLOAD", false));

        // A second launch has to read the saved values back from storage into the new fragment's
        // widgets.
        TDLinkActivity again = AppHost.<TDLinkActivity>launch().get();
        SettingFragment reread = openSettingTab(again);
        assertEquals("1", reread.currentSettings.get("PRESSURE_UNIT"));
        assertEquals("30", reread.ageButton.getText().toString());
        assertEquals("User 3", reread.extensionButton.getText().toString());
        assertTrue(reread.clearSwitch.isChecked());
        assertTrue(reread.autoUploadSwitch.isChecked());

        // No leaves without saving.
        reread.mmhgButton.performClick();
        again.tabHost.getTabWidget().getChildAt(0).performClick();
        // The neutral button leaves for TAB_HOME without saving, so the mmHg tap is lost and the
        // unit stays "1".
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("TAB_HOME", again.tabHost.getCurrentTabTag());
        assertEquals("1", PreferenceStore.getPreference(context, "PRESSURE_UNIT", "0"));
    }

    /**
     * Inserts a meter_profile row of device_type "3128", with a MAC built from the serial's last
     * two characters: "SN0001" gives "00:11:22:33:44:01". It returns the new row id as an int, and
     * insertOrThrow throws if the insert fails.
     */
    private int meter(String serial) {
        ContentValues values = new ContentValues();
        values.put("device_type", "3128");
        values.put("device_id", serial);
        values.put("device_mac", "00:11:22:33:44:" + serial.substring(serial.length() - 2));
        return (int) db().insertOrThrow("meter_profile", null, values);
    }

    /**
     * Every reading is 120/80 with pulse 70, is linked to the given meter id, and goes through the
     * DAO constructed with 0.
     */
    private void reading(int meter, long time) {
        MeasureRecord record = DataLayerTest.reading(time, 120, 80, 70, 0);
        record.meterProfileId = meter;
        new MedicalRecordDao(db(), 0).insertRecord(record);
    }

    private int unsynced() {
        // The tests expect this count to fall to 0 after a successful upload and to still include
        // a record the site refused.
        return new MedicalRecordDao(db(), 0).queryRecordsWithDevice("", false).size();
    }

    /** Closes the keyboard with Back while the field has the focus. */
    private static void imeBack(View field) {
        // Sends Back through the pre-IME path as the keyboard would on closing. The idle lets the
        // app react, which here shows the tab widget again.
        field.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void siteWheelAndCustomUrlChooseTheTarget() {
        reading(meter("SN0001"), 1700000000000L);
        TDLinkActivity activity = AppHost.<TDLinkActivity>launch().get();
        SettingFragment settings = openSettingTab(activity);
        assertEquals("Telehealth", settings.urlButton.getText().toString());

        // Wheel value 1 is the second site, shown as "Telehealth Secure".
        pick(settings.urlButton, 1);
        assertEquals("Telehealth Secure", settings.urlButton.getText().toString());
        // Saved on the way to another tab; back on the settings the site is shown.
        activity.tabHost.getTabWidget().getChildAt(0).performClick();
        // The positive button of the leave prompt saves, storing both the site's URL and its name.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://secure.telehealth.example/upload", PreferenceStore.getPreference(context, "TELEHEALTH_URL", ""));
        assertEquals("Telehealth Secure", PreferenceStore.getPreference(context, "TELEHEALTH_SITE_NAME", ""));
        settings = openSettingTab(activity);
        assertEquals("Telehealth Secure", settings.urlButton.getText().toString());

        // The entry after the sites opens the field for a typed URL; localhost is refused.
        pick(settings.urlButton, 2);
        assertTrue(settings.urlButton.isFocused());
        assertEquals("", settings.urlButton.getText().toString());
        assertEquals(View.GONE, activity.tabHost.getTabWidget().getVisibility());
        settings.urlButton.setText("http://localhost:8080/telehealth/upload");
        imeBack(settings.urlButton);
        assertEquals(View.VISIBLE, activity.tabHost.getTabWidget().getVisibility());
        // A localhost URL is refused with a message dialog in the fragment's child manager, and no
        // upload screen is asserted here.
        settings.uploadButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SettingFragment.MessageDialogFragment refused = (SettingFragment.MessageDialogFragment)
                settings.getChildFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG");
        assertEquals(context.getString(R.string.upload_invalid_url), refused.message);
        press((AlertDialog) refused.getDialog(), DialogInterface.BUTTON_POSITIVE);

        // The typed URL stays to be mended; the stand-in's address is taken.
        pick(settings.urlButton, 2);
        // The refused URL is still in the field when the custom entry is picked again.
        assertEquals("http://localhost:8080/telehealth/upload", settings.urlButton.getText().toString());
        settings.urlButton.setText(server.url());
        imeBack(settings.urlButton);
        settings.uploadButton.performClick();
        // The UploadActivity start must be found here, and finding it consumes the intent. The
        // default "x" below tells a stored empty site name apart from one that is missing.
        started(UploadActivity.class);
        assertEquals(server.url(), PreferenceStore.getPreference(context, "TELEHEALTH_URL", ""));
        assertEquals("", PreferenceStore.getPreference(context, "TELEHEALTH_SITE_NAME", "x"));
        assertEquals(true, PreferenceStore.getPreference(context, "IS_CUSTOM_TELEHEALTH_URL", false));
    }

    /**
     * Taps "upload now", runs the upload screen it opens against the bound service, and returns
     * the result dialog's text; OK then leaves for the main screen.
     */
    private String uploadNow(SettingFragment settings) throws Exception {
        settings.uploadButton.performClick();
        Intent started = started(UploadActivity.class);
        // Registered before the activity is built, so that the activity can bind
        // UploadRecordService during setup.
        AppHost.bindable(UploadRecordService.class);
        ActivityController<UploadActivity> screen = Robolectric.buildActivity(UploadActivity.class, started).setup();
        UploadActivity upload = screen.get();
        // Polls up to 200 times at 20 ms (about 4 seconds) until the service's last state is 10.
        // The same 10 is then expected back as UPLOAD_LAST_STATE.
        for (int i = 0; i < 200 && UploadRecordService.lastState != 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        UploadFragment uploading = (UploadFragment) upload.getFragmentManager().findFragmentByTag("FRAGMENT_UPLOAD_DIALOG");
        // The result dialog is nested in the upload fragment's child fragment manager, not in the
        // activity's.
        UploadFragment.UploadErrorDialog dialog = (UploadFragment.UploadErrorDialog) uploading.getChildFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG");
        String message = dialog.message;
        press((AlertDialog) dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);
        // OK starts the main screen with the last state and finishes the upload screen.
        Intent back = shadowOf(upload).getNextStartedActivity();
        assertEquals(10, back.getIntExtra("UPLOAD_LAST_STATE", -1));
        assertTrue(upload.isFinishing());
        // Tears the screen down fully, so the next call builds a new one and binds the service
        // again.
        screen.pause().stop().destroy();
        return message;
    }

    @Test
    public void uploadNowSendsEachRecordOnceAndReportsRefusals() throws Exception {
        // The target is written straight into the preferences as a custom URL with no site name,
        // so the picker is not needed.
        PreferenceStore.putPreference(context, "TELEHEALTH_URL", server.url());
        PreferenceStore.putPreference(context, "IS_CUSTOM_TELEHEALTH_URL", Boolean.TRUE);
        PreferenceStore.putPreference(context, "TELEHEALTH_SITE_NAME", "");
        int mapped = meter("SN0001");
        // Only SN0001 is mapped. The SN0009 meter added later stays unknown to the site.
        server.mapDevice("SN0001");
        reading(mapped, 1700000000000L);
        reading(mapped, 1700000600000L);
        TDLinkActivity activity = AppHost.<TDLinkActivity>launch().get();
        SettingFragment settings = openSettingTab(activity);

        assertEquals(context.getString(R.string.upload_success), uploadNow(settings));
        // Each record id reaches the server exactly once and in order.
        assertEquals(Arrays.asList(1, 2), server.received);
        assertEquals(0, unsynced());
        assertTrue((Long) PreferenceStore.getPreference(context, "LAST_UPLOAD_TIME", 0L) > 0L);

        // A meter the site does not know: code "2002".
        reading(meter("SN0009"), 1700001200000L);
        // The third record belongs to the unmapped meter, so it is refused and the server's
        // received list does not grow.
        assertEquals(context.getString(R.string.upload_no_map_result), uploadNow(settings));
        // The site fails: HTTP 500.
        server.fault = "500";
        assertEquals(context.getString(R.string.upload_fail), uploadNow(settings));
        // After both failures the server has still received only records 1 and 2, and the third
        // record stays unsynced.
        assertEquals(Arrays.asList(1, 2), server.received);
        assertEquals(1, unsynced());
    }

    @Test
    public void importWithAutoUploadSendsTheNewReadings() {
        PreferenceStore.putPreference(context, "TELEHEALTH_URL", server.url());
        PreferenceStore.putPreference(context, "IS_CUSTOM_TELEHEALTH_URL", Boolean.TRUE);
        PreferenceStore.putPreference(context, "TELEHEALTH_SITE_NAME", "");
        PreferenceStore.putPreference(context, "AUTO_UPLOAD", Boolean.TRUE);
        // A fresh process: no import thread is left from an earlier run.
        ImportMeterRecordService.activeThread = null;
        // The serial this meter reports is mapped on the site, so its readings are accepted.
        BpMeter meter = new BpMeter("00:11:22:33:44:55", "VELVERIA TD3140");
        server.mapDevice(meter.serial);
        meter.readings.add(new BpMeter.Reading(new Date(1731661620000L), 128, 85, 72));
        meter.readings.add(new BpMeter.Reading(new Date(1731619800000L), 118, 76, 66));
        try {
            TDLinkActivity activity = AppHost.<TDLinkActivity>launch().get();
            // Delivers the service starts the launch queued, which the monitor link below depends
            // on.
            AppHost.deliverServiceStarts();
            await("the monitor's link", () -> activity.monitorService.meterConnection != null);
            SettingFragment settings = openSettingTab(activity);

            // Import from the bonded meter: the only one is taken at once, then the import screen reads it over SPP.
            settings.importButton.performClick();
            // The loader thread is cleared once the single bonded meter has been taken, which
            // happens before the import screen is started.
            await("the bonded meter", () -> settings.importDialog.loaderThread == null);
            AppHost.bindable(ImportMeterRecordService.class);
            AppHost.bindable(UploadRecordService.class);
            ImportActivity importing = Robolectric.buildActivity(ImportActivity.class, started(ImportActivity.class)).setup().get();
            MeterLink link = importing.service.meterConnection;
            // The meter serves its socket only after the connection state is 3 and the connected
            // thread exists, because serve needs that thread's socket.
            await("the app's connection", () -> link.getConnectionState() == 3 && link.connectedThread != null);
            meter.serve(link.connectedThread.socket);

            // The import's success binds the upload service, which sends both readings.
            await("the upload", () -> server.received.size() == 2 && UploadRecordService.lastState == 10);
            // Both imported readings were sent, so none remain unsynced.
            assertEquals(0, unsynced());
            assertTrue((Long) PreferenceStore.getPreference(context, "LAST_UPLOAD_TIME", 0L) > 0L);
            // No upload screen is open: the outcome is told by the notification.
            Notification told = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7831);
            assertEquals(context.getString(R.string.upload_success), told.extras.getString(Notification.EXTRA_TEXT));
        } finally {
            // Closed in finally so the meter is shut down even when an await or assertion fails.
            meter.close();
        }
    }
}
