/*
 * Drives the Settings tab's import flow under Robolectric, with bonded Bluetooth devices set
 * through the shadow adapter and a BpMeter that answers over the app's connection socket. Each
 * test starts a fresh host process and a meter holding two readings. It then launches the main
 * activity, opens the fifth tab and clicks the import button. await then runs the main looper and
 * yields to worker threads until the picker, the started import or the failure appears. The full
 * import test goes on to build ImportActivity from the captured intent, lets the meter serve the
 * link, and compares the stored records with the meter's readings.
 */
package app.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckedTextView;
import android.widget.ListView;

import app.config.MeterLink;
import app.data.RecordManager;
import app.meter.bluetooth.PairedMeterDialog;
import app.model.BpRecord;
import app.ui.SettingFragment;
import app.util.DatabaseHelper;

import com.velveria.tdlink.bp.ImportActivity;
import com.velveria.tdlink.bp.ImportMeterRecordService;
import com.velveria.tdlink.bp.MonitorMeterConnectionService;
import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.TDLinkActivity;

import host.AppHost;
import host.BpMeter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J12: Settings' import button lists the bonded meters; picking one imports its memory. A single
 * bonded meter is taken at once.
 */
@RunWith(RobolectricTestRunner.class)
public class BondedMeterImportTest {
    private Context context;
    /**
     * Shared by all tests. Its address is the one each import intent must carry, and its name must
     * appear among the picker's rows, though bond() is never called for it.
     */
    private BpMeter meter;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Runs first in every test, before the meter exists and before any activity is launched.
        AppHost.newProcess();
        meter = new BpMeter("00:11:22:33:44:55", "VELVERIA TD3140");
        // Months are passed 1-based because date() subtracts one for Calendar. These two readings
        // are what the import test expects to find stored afterwards.
        meter.readings.add(new BpMeter.Reading(date(2024, 11, 15, 9, 7), 128, 85, 72));
        meter.readings.add(new BpMeter.Reading(date(2024, 11, 14, 21, 30), 118, 76, 66));
    }

    @After
    public void tearDown() {
        // Kept in @After so the meter is closed even when an assertion or a timeout ends a test
        // early.
        meter.close();
    }

    private static void idle() {
        // Runs the main-looper tasks that are already due without moving the clock, so delayed
        // posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ninety seconds. */
    private static void await(String what, BooleanSupplier condition) {
        long start = System.currentTimeMillis();
        // The condition is checked before each pass, so one that already holds returns at once. On
        // timeout, fail throws, which is what ends the loop.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() - start > 90000L) {
                fail("timed out waiting for " + what);
            }
            idle();
            // Gives worker threads, such as the one loading bonded devices, a chance to run
            // between looper passes.
            Thread.yield();
        }
    }

    private static void bond(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Copies the current set and adds to it, so successive calls accumulate. BluetoothDevice
        // compares by address, so bonding the same address twice keeps a single entry.
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    @Test
    public void pickingTheStandInMeterImportsItsReadings() {
        bond("00:11:22:33:44:66", "Velveria BP");
        bond("00:11:22:33:44:77", "FORA D40");
        // Service starts are delivered before the monitor field is read, and await then waits
        // until its meterConnection is set.
        TDLinkActivity activity = AppHost.<TDLinkActivity>launch().get();
        AppHost.deliverServiceStarts();
        MonitorMeterConnectionService monitor = activity.monitorService;
        await("the monitor's link", () -> monitor.meterConnection != null);
        // Child 4 is the fifth tab, the Setting tab. idle lets the fragment transaction run before
        // the fragment is looked up by its tag.
        activity.tabHost.getTabWidget().getChildAt(4).performClick();
        idle();
        SettingFragment setting = (SettingFragment) activity.p().a("FRAGMENT_SETTING");
        // Drops activities started during launch, so that getNextStartedActivity below returns the
        // import intent.
        shadowOf(activity).clearNextStartedActivities();

        // the import button loads the bonded devices on a thread, then shows them
        setting.importButton.performClick();
        PairedMeterDialog picker = setting.importDialog;
        await("the bonded-meter list", picker::isShowing);
        ListView list = picker.deviceList;
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with a null convertView and read through its ctv_item text,
            // so rows that were never laid out are still counted.
            rows.add(((CheckedTextView) list.getAdapter().getView(i, null, list).findViewById(R.id.ctv_item)).getText().toString());
        }
        assertEquals(2, rows.size());
        // Only one of the two devices bonded in this test is offered. The other maker's device is
        // left out of the list.
        assertTrue(rows.contains("VELVERIA TD3140"));
        assertTrue(rows.contains("Velveria BP"));

        // The rows come from a set of bonded devices, so the meter's position is looked up rather
        // than assumed.
        int row = rows.indexOf("VELVERIA TD3140");
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImportActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("00:11:22:33:44:55", started.getStringExtra("METER_MAC_ADDRESS"));

        // the import screen connects to the meter over SPP and reads its memory
        AppHost.bindable(ImportMeterRecordService.class);
        ImportActivity importing = Robolectric.buildActivity(ImportActivity.class, started).setup().get();
        MeterLink link = importing.service.meterConnection;
        // Waits for state 3 and a connected thread together, because the meter needs that thread's
        // socket.
        await("the app's connection", () -> link.getConnectionState() == 3 && link.connectedThread != null);
        // The meter answers on the app's own socket. The 90-second ceiling in the await that
        // follows leaves room for an import of about fifteen seconds.
        meter.serve(link.connectedThread.socket);
        // SPP sends a command about every second: the whole import takes some fifteen seconds
        await("the import screen to close", importing::isFinishing);

        List<String> stored = new ArrayList<String>();
        // Reads the stored records back and formats each one as the date, sys/dia as whole
        // numbers, then pulse. That is the same shape the expected strings use.
        for (BpRecord record : RecordManager.getInstance(DatabaseHelper.getInstance(context).getWritableDatabase(), false).getRecords(false)) {
            stored.add(record.date + " " + (int) record.sys + "/" + (int) record.dia + " " + (int) record.pulse);
        }
        assertEquals(2, stored.size());
        // Both sides build the date part by concatenating a date value into a string, so they
        // match when the instants match.
        assertTrue(stored.contains(date(2024, 11, 15, 9, 7) + " 128/85 72"));
        assertTrue(stored.contains(date(2024, 11, 14, 21, 30) + " 118/76 66"));
    }

    @Test
    public void aSingleBondedMeterIsPickedWithoutAList() {
        // another maker's device and a headset are bonded too, but are not offered
        bond("00:11:22:33:44:77", "FORA D40");
        // Only the meter from setUp is a candidate, so the import starts with no list shown.
        bond("00:11:22:33:44:88", "Headset");
        TDLinkActivity activity = AppHost.<TDLinkActivity>launch().get();
        activity.tabHost.getTabWidget().getChildAt(4).performClick();
        idle();
        SettingFragment setting = (SettingFragment) activity.p().a("FRAGMENT_SETTING");
        // the start's permission request is left aside
        shadowOf(activity).clearNextStartedActivities();

        setting.importButton.performClick();
        // Waits for a started activity instead of the dialog, because a single candidate skips the
        // list.
        await("the import to start", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImportActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("00:11:22:33:44:55", started.getStringExtra("METER_MAC_ADDRESS"));
        assertFalse(setting.importDialog.isShowing());
    }

    @Test
    public void aFailedLoadOfTheBondedDevicesCanBeRetried() {
        // a bonded device without a name makes the load fail
        bond("00:11:22:33:44:99", null);
        // The device bonded just above has a null name, which reaches the device shadow as is.
        TDLinkActivity activity = AppHost.<TDLinkActivity>launch().get();
        activity.tabHost.getTabWidget().getChildAt(4).performClick();
        idle();
        SettingFragment setting = (SettingFragment) activity.p().a("FRAGMENT_SETTING");
        setting.importButton.performClick();
        PairedMeterDialog picker = setting.importDialog;
        // The failure shows as a fragment under the FRAGMENT_ALERT_DIALOG tag, and this waits for
        // that fragment.
        await("the failed load", () -> activity.p().a("FRAGMENT_ALERT_DIALOG") != null);
        // showing the same dialog again loads anew
        picker.show();
        // loaderThread returning to null marks the second load as over.
        await("the second load", () -> picker.loaderThread == null);
    }

    private static java.util.Date date(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the milliseconds and every other field, so two calls with the same
        // arguments give equal dates in the default time zone.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, 0);
        return calendar.getTime();
    }
}
