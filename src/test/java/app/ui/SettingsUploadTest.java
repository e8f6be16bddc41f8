package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import app.data.ConfigStore;
import app.data.RecordDao;
import app.data.RecordManager;
import app.data2.MedicalRecordDao;
import app.model.MeasureRecord;
import app.util.DatabaseHelper;
import app.util.PreferenceStore;

import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.TDLinkActivity;
import com.velveria.tdlink.bp.UploadActivity;
import com.velveria.tdlink.bp.UploadRecordService;

import host.AppHost;
import host.TelehealthServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J28/J29/J32: settings saved through the leave prompt, and "upload now" against the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class SettingsUploadTest {
    private Context context;
    private TelehealthServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        DatabaseHelper.instance = null;
        RecordManager.instance = null;
        RecordDao.instance = null;
        ConfigStore.instance = null;
        UploadRecordService.lastState = 0;
        UploadRecordService.lastMessageText = "";
        UploadRecordService.bound = false;
        server = new TelehealthServer(0);
        server.mapGateway("1122334455667788");
    }

    @After
    public void tearDown() {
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
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsAreSavedThroughTheLeavePromptAndReadBack() {
        TDLinkActivity activity = AppHost.<TDLinkActivity>launch().get();
        SettingFragment settings = openSettingTab(activity);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The default age is shown as an age, like a picked one.
        assertEquals("45", settings.ageButton.getText().toString());

        settings.kpaButton.performClick();
        settings.ageListener.onResult(settings.ageButton, 30);
        settings.extensionListener.onResult(settings.extensionButton, 2);
        settings.clearSwitch.setChecked(true);
        activity.onBackPressed();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        Cursor cursor = db().rawQuery("SELECT conf_name, conf_str_value, conf_int_value FROM setting WHERE conf_name IN (?, ?, ?)",
                new String[]{"PRESSURE_UNIT", "AGE", "IMPORT_EXTENSION"});
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0) + "=" + (cursor.isNull(1) ? cursor.getInt(2) : cursor.getString(1)));
        }
        cursor.close();
        rows.sort(null);
        assertEquals(Arrays.asList("AGE=" + (year - 30), "IMPORT_EXTENSION=2", "PRESSURE_UNIT=1"), rows);
        assertEquals("1", PreferenceStore.getPreference(context, "PRESSURE_UNIT", "0"));
        assertEquals(true, PreferenceStore.getPreference(context, "AUTO_DELETE", false));

        TDLinkActivity again = AppHost.<TDLinkActivity>launch().get();
        SettingFragment reread = openSettingTab(again);
        assertEquals("1", reread.currentSettings.get("PRESSURE_UNIT"));
        assertEquals("30", reread.ageButton.getText().toString());
        assertEquals("User 3", reread.extensionButton.getText().toString());
        assertTrue(reread.clearSwitch.isChecked());
    }

    private int meter(String serial) {
        ContentValues values = new ContentValues();
        values.put("device_type", "3128");
        values.put("device_id", serial);
        values.put("device_mac", "00:11:22:33:44:" + serial.substring(serial.length() - 2));
        return (int) db().insertOrThrow("meter_profile", null, values);
    }

    private void reading(int meter, long time) {
        MeasureRecord record = new MeasureRecord();
        record.type = 2;
        record.datetime = time;
        record.value1 = 120;
        record.value2 = 80;
        record.value3 = 70;
        record.meterProfileId = meter;
        new MedicalRecordDao(db(), 0).insertRecord(record);
    }

    private int unsynced() {
        return new MedicalRecordDao(db(), 0).queryRecordsWithDevice("", false).size();
    }

    /**
     * Taps "upload now", runs the upload screen it opens against the bound service, and returns
     * the result dialog's text; OK then leaves for the main screen.
     */
    private String uploadNow(SettingFragment settings) throws Exception {
        settings.uploadButton.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), started.getComponent().getClassName());
        AppHost.bindable(UploadRecordService.class);
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, started).setup().get();
        for (int i = 0; i < 200 && UploadRecordService.lastState != 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        UploadFragment screen = (UploadFragment) upload.getFragmentManager().findFragmentByTag("FRAGMENT_UPLOAD_DIALOG");
        UploadFragment.UploadErrorDialog dialog = (UploadFragment.UploadErrorDialog) screen.getChildFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG");
        String message = dialog.message;
        press((AlertDialog) dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent back = shadowOf(upload).getNextStartedActivity();
        assertEquals(10, back.getIntExtra("UPLOAD_LAST_STATE", -1));
        return message;
    }

    @Test
    public void uploadNowSendsEachRecordOnceAndReportsRefusals() throws Exception {
        PreferenceStore.putPreference(context, "TELEHEALTH_URL", server.url());
        PreferenceStore.putPreference(context, "IS_CUSTOM_TELEHEALTH_URL", Boolean.TRUE);
        PreferenceStore.putPreference(context, "TELEHEALTH_SITE_NAME", "");
        int mapped = meter("SN0001");
        server.mapDevice("SN0001");
        reading(mapped, 1700000000000L);
        reading(mapped, 1700000600000L);
        TDLinkActivity activity = AppHost.<TDLinkActivity>launch().get();
        SettingFragment settings = openSettingTab(activity);

        assertEquals(context.getString(R.string.upload_success), uploadNow(settings));
        assertEquals(Arrays.asList(1, 2), server.received);
        assertEquals(0, unsynced());
        assertTrue((Long) PreferenceStore.getPreference(context, "LAST_UPLOAD_TIME", 0L) > 0L);

        // A meter the site does not know: code "2002".
        reading(meter("SN0009"), 1700001200000L);
        assertEquals(context.getString(R.string.upload_no_map_result), uploadNow(settings));
        // The site fails: HTTP 500.
        server.fault = "500";
        assertEquals(context.getString(R.string.upload_fail), uploadNow(settings));
        assertEquals(Arrays.asList(1, 2), server.received);
        assertEquals(1, unsynced());
    }
}
