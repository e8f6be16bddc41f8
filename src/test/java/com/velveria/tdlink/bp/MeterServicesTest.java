/*
 * Runs ImportMeterRecordService and MeasurementService directly on a MeterLink that the test
 * connects over LE to a BpMeter, with no screens, and checks the exact order of the broadcasts
 * each sends. A receiver registered in setUp records every action under the app's prefix into
 * states. For TURN_OFF_METER it also adds the MEASUREMENT_MESSAGE extra, so a single string
 * comparison checks a whole run. Services are made with Robolectric.setupService, and their fields
 * are set by hand before their worker thread starts. await idles the main looper so broadcasts
 * sent from those threads reach the receiver.
 */
package com.velveria.tdlink.bp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import app.config.MeterLink;
import app.data.RecordManager;
import app.util.DatabaseHelper;

import host.AppHost;
import host.BpMeter;

import java.util.ArrayList;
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

/** The import and measurement services' rules, run on a BLE link to the stand-in meter. */
@RunWith(RobolectricTestRunner.class)
public class MeterServicesTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Actions in order of arrival, with the prefix removed; importOnce clears it before each run.
     */
    private final List<String> states = new ArrayList<String>();
    private Context context;
    private BpMeter meter;
    private MeterLink link;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppHost.newProcess();
        meter = new BpMeter(ADDRESS, "VELVERIA TD3140");
        // A link owned by the test, handed to each service and closed in tearDown.
        link = new MeterLink(null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"READY_START_IMPORT", "CONNECTING_METER", "CONNECT_METER_SUCCESS", "IMPORTING",
                "IMPORT_SUCCESSFUL", "NO_RECORD_TO_IMPORT", "COMMUICATION_TIMEOUT", "FINISH_IMPORT", "TURN_OFF_METER",
                "UNKNOWN_EXCEPTION"}) {
            filter.addAction("com.velveria.tdlink.bp." + action);
        }
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String state = intent.getAction().substring("com.velveria.tdlink.bp.".length());
                // TURN_OFF_METER becomes, for example, "TURN_OFF_METER:-1", so its message is
                // checked along with the order.
                states.add(state.equals("TURN_OFF_METER") ? state + ":" + intent.getStringExtra("MEASUREMENT_MESSAGE") : state);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        link.leDisconnect();
        meter.close();
    }

    private static void await(String what, BooleanSupplier condition) {
        long start = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() - start > 15000L) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /**
     * Keeps the current hour and minute and zeroes only the seconds and milliseconds.
     */
    private static Date daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -days);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** One import of the service on the link, to its last broadcast. */
    private String importOnce(String address) {
        states.clear();
        ImportMeterRecordService service = Robolectric.setupService(ImportMeterRecordService.class);
        service.meterConnection = link;
        service.deviceAddress = address;
        // The flag is set before the thread starts, with the link already set by the test.
        service.connectOnly = true;
        service.new ImportThread().start();
        // The import is over only when its static flag is down and one of its two final broadcasts
        // has come.
        await("the end of the import", () -> !ImportMeterRecordService.importing
                && (states.contains("FINISH_IMPORT") || states.contains("COMMUICATION_TIMEOUT")));
        return String.join(" ", states);
    }

    private int storedCount() {
        return RecordManager.getInstance(DatabaseHelper.getInstance(context).getWritableDatabase(), false).getRecords(false).size();
    }

    @Test
    public void anImportStoresOnlyReadingsNewerThanTheLastImportedAndEndsIn16Or13() {
        meter.readings.add(new BpMeter.Reading(daysAgo(1), 131, 86, 74));
        meter.readings.add(new BpMeter.Reading(daysAgo(2), 122, 79, 68));
        link.connectLe(context, meter.device);
        // Waits for connection state 3 before telling the link it is connected over LE.
        await("the link", () -> link.getConnectionState() == 3);
        link.leConnected();

        // One IMPORTING arrives for each of the two readings.
        assertEquals("READY_START_IMPORT CONNECTING_METER CONNECT_METER_SUCCESS IMPORTING IMPORTING IMPORT_SUCCESSFUL FINISH_IMPORT",
                importOnce(ADDRESS));
        assertEquals(16, ImportMeterRecordService.lastState);
        assertEquals(2, storedCount());

        meter.readings.add(0, new BpMeter.Reading(daysAgo(0), 140, 90, 80));
        // A single IMPORTING: only the reading added at the front is newer than the last import.
        assertEquals("READY_START_IMPORT CONNECTING_METER CONNECT_METER_SUCCESS IMPORTING IMPORT_SUCCESSFUL FINISH_IMPORT",
                importOnce(ADDRESS));
        assertEquals(3, storedCount());

        // nothing new: the state stays at 13 through the finish
        assertEquals("READY_START_IMPORT CONNECTING_METER CONNECT_METER_SUCCESS NO_RECORD_TO_IMPORT FINISH_IMPORT",
                importOnce(ADDRESS));
        assertEquals(13, ImportMeterRecordService.lastState);
        assertEquals(3, storedCount());
    }

    @Test
    public void aTimeoutEndsTheImportWhenTheLinkNeverComesUpAndTheMeasurementOnASilentMeter() {
        // the connection wait gives up after its 10 s
        meter.outOfRange = true;
        // An out-of-range meter never connects, so no CONNECT_METER_SUCCESS comes before the
        // timeout.
        assertEquals("READY_START_IMPORT CONNECTING_METER COMMUICATION_TIMEOUT", importOnce(ADDRESS));
        assertEquals(0, storedCount());

        // a meter that answers nothing once told to measure: the read gives up, and the
        // measurement ends with no meter error code
        meter.outOfRange = false;
        // The first test's link is dropped and made again before the measurement.
        link.leDisconnect();
        link.connectLe(context, meter.device);
        await("the link", () -> link.getConnectionState() == 3);
        link.leConnected();
        // Shortens the read wait to 500 ms so the silent meter's timeout comes soon.
        link.receiveTimeout = 500;
        meter.silent = true;
        states.clear();
        MeasurementService service = Robolectric.setupService(MeasurementService.class);
        service.meter = link;
        service.deviceAddress = ADDRESS;
        service.meterType = 6;
        service.connected = true;
        service.new MeasurementThread().start();
        await("the end of the measurement", () -> states.contains("TURN_OFF_METER:-1"));
        assertEquals("COMMUICATION_TIMEOUT TURN_OFF_METER:-1", String.join(" ", states));
    }

    @Test
    public void aFoundMeterGoesHomeTwoSecondsLaterWithoutHoldingTheMainThread() {
        MonitorMeterConnectionService monitor = Robolectric.setupService(MonitorMeterConnectionService.class);
        // A static flag set before the message is handled, so the handler takes the found-meter
        // path.
        MonitorMeterConnectionService.handshakeDone = true;
        long start = System.currentTimeMillis();
        monitor.new ConnectionEventHandler(monitor).sendEmptyMessage(4);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling returns within a second, so the two-second delay is not spent on the main thread.
        assertTrue(System.currentTimeMillis() - start < 1000L);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Intent[] home = new Intent[1];
        await("Home", () -> (home[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // Home comes at least two seconds of real time after the message was sent.
        assertTrue(System.currentTimeMillis() - start >= 2000L);
        assertEquals(TDLinkActivity.class.getName(), home[0].getComponent().getClassName());
        assertTrue(home[0].getBooleanExtra("BLE_MODE", false));
    }
}
