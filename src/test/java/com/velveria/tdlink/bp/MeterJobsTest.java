/*
 * Drives the whole app under Robolectric from the launcher. Each test pairs a BpMeter, launches
 * TDLinkActivity through AppHost and waits for the monitor service to notice the meter. It then
 * follows the screens the app opens by reading the intents it fires and building those activities
 * by hand. Background threads talk to the meter while the main looper is paused, so every wait
 * goes through await, which runs the looper and yields until a condition holds. Static flags on
 * MeterSettingsFragment and TDLinkActivity outlive a test, so tearDown resets them after closing
 * the links and the meter.
 */
package com.velveria.tdlink.bp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import app.config.MeterLink;
import app.data.RecordManager;
import app.meter.MeterSettingsFragment;
import app.model.BpRecord;
import app.ui.HomeDialogFragment;
import app.ui.HomeFragment;
import app.ui.MeasureFragment;
import app.ui.NoDataFragment;
import app.ui.SettingFragment;
import app.util.DatabaseHelper;
import app.util.PreferenceStore;

import host.AppHost;
import host.BpMeter;

import java.time.Duration;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * J05–J09 from the launcher, with the stand-in meter bonded, paired and switched on: Home without
 * and with a meter, the monitor service noticing the meter, an import and a live measurement.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterJobsTest {
    /**
     * One address serves as the paired-meter preference and as the METER_MAC_ADDRESS extra the
     * tests expect back.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private Context context;
    private BpMeter meter;
    /**
     * Set only by launch; tests that launch through AppHost directly, or not at all, leave it
     * null, which tearDown checks for.
     */
    private ActivityController<TDLinkActivity> controller;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppHost.newProcess();
    }

    @After
    public void tearDown() {
        // Each link in the chain can be null, because a test may never launch, or its monitor may
        // never have opened a link.
        if (controller != null && controller.get().monitorService != null
                && controller.get().monitorService.meterConnection != null) {
            // Both the classic and the LE side are closed, since either kind of link may be open
            // when a test ends.
            controller.get().monitorService.meterConnection.disconnect();
            controller.get().monitorService.meterConnection.leDisconnect();
        }
        if (meter != null) {
            meter.close();
        }
        // Static fields survive into the next test in the same JVM, so they go back to false here.
        MeterSettingsFragment.scanning = false;
        TDLinkActivity.connectionPaused = false;
    }

    /** The stand-in meter, bonded, paired in the app's settings and switched on. */
    private void pairMeter(String name) {
        // a phone with Bluetooth LE
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        meter = new BpMeter(ADDRESS, name);
        // Slot 0 of the paired-meter preferences, written as name and address together.
        PreferenceStore.putPreference(context, "BLE_PAIRED_METER_NAME_0", name);
        PreferenceStore.putPreference(context, "BLE_PAIRED_METER_ADDR_0", ADDRESS);
    }

    /** The meter is in range of the monitor's LE scan. */
    private void inRange() {
        // The shadow scanner reports this result, at an RSSI of -50, to any scan the monitor
        // starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(meter.device, null, -50, 0L));
    }

    /** Launches the app and lets the system deliver the monitor service's start. */
    private TDLinkActivity launch() {
        controller = AppHost.launch();
        // Service starts queued by the launch are only run here, so the monitor service exists
        // once this returns.
        AppHost.deliverServiceStarts();
        return controller.get();
    }

    /**
     * The monitor's socket is open and its start is over: on a phone with Bluetooth LE its scan
     * has begun too, whose start would otherwise overwrite the state of a link accepted before it.
     */
    private boolean listening(MonitorMeterConnectionService monitor) {
        MeterLink link = monitor.meterConnection;
        // Without the LE feature no LE accept thread is ever awaited, so the classic socket alone
        // counts as listening.
        return link != null && link.acceptThread != null && link.acceptThread.serverSocket != null
                && (link.leAcceptThread != null
                        || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
    }

    /** Runs the main looper until the condition holds, for at most fifteen seconds (or the time given). */
    private static void await(String what, BooleanSupplier condition) {
        await(what, 15000L, condition);
    }

    /**
     * The condition is checked before any idling, so one that already holds returns without
     * running the looper; fail throws and ends the test once the time is over.
     */
    private static void await(String what, long millis, BooleanSupplier condition) {
        long start = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() - start > millis) {
                fail("timed out waiting for " + what);
            }
            // Idling runs main-thread work that worker threads posted, and yield gives those
            // threads a turn before the next check.
            idle();
            Thread.yield();
        }
    }

    /** The next activity the app starts, waiting for it while the main looper runs. */
    private Intent nextStarted(Class<?> type) {
        // A one-element array lets the lambda hand the intent back out.
        Intent[] next = new Intent[1];
        await(type.getSimpleName(), () -> {
            // Each call takes an intent off the queue, so intents for other classes seen while
            // waiting are dropped: if an import screen starts before Home, a wait for Home
            // discards it.
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null && next[0].getComponent() != null
                    && type.getName().equals(next[0].getComponent().getClassName());
        });
        return next[0];
    }

    /**
     * A second on the main looper's clock, once the meter's frames wait in the monitor's link: the
     * start dialog's read after that second takes three of them and does not wait for more.
     */
    private static void aSecondOn(MonitorMeterConnectionService monitor) {
        await("the meter's frames", () -> {
            MeterLink.ConnectedThread reader = monitor.meterConnection.connectedThread;
            // More than 100 unread bytes, counted from bufferIndex to the end of the buffer, are
            // taken as enough frames for the three-frame read.
            return reader != null && reader.buffer != null && reader.buffer.size() - reader.bufferIndex > 100;
        });
        // Moves only the looper's clock ahead 1000 ms, running every delayed post due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutAMeterTheFirstRunOpensSettingsWithHelpAndHomeCyclesItsImages() {
        // The controller field stays null here, so tearDown leaves this activity alone.
        TDLinkActivity activity = AppHost.<TDLinkActivity>launch().get();
        idle();
        // With nothing paired, the first run lands on the Setting tab with its help dialog and
        // meter settings.
        assertEquals("TAB_SETTING", activity.tabHost.getCurrentTabTag());
        assertNotNull(activity.p().a("FRAGMENT_HELP_DIALOG"));
        assertNotNull(activity.p().a("FRAGMENT_SETTING_METER"));

        // Tab child 0 is Home, as the assertion after it confirms.
        activity.tabHost.getTabWidget().getChildAt(0).performClick();
        idle();
        assertEquals("TAB_HOME", activity.tabHost.getCurrentTabTag());
        NoDataFragment home = (NoDataFragment) activity.p().a("FRAGMENT_HOME_NO_CONNECT");
        StringBuilder shown = new StringBuilder();
        // Each 810 ms step should leave exactly one image shown; four steps give 100 010 001 100,
        // the fourth wrapping back to the first.
        for (int step = 0; step < 4; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(810));
            shown.append(home.anim1View.getVisibility() == View.VISIBLE ? 1 : 0)
                    .append(home.anim2View.getVisibility() == View.VISIBLE ? 1 : 0)
                    .append(home.anim3View.getVisibility() == View.VISIBLE ? 1 : 0).append(' ');
        }
        assertEquals("100 010 001 100 ", shown.toString());
    }

    /** Home with the 3140 connected over BLE: the monitor's scan finds it and brings Home forward. */
    private HomeFragment connectedHome() {
        pairMeter("VELVERIA TD3140");
        inRange();
        TDLinkActivity activity = launch();
        // The monitor's scan found the paired 3140 and asked for Home with BLE_MODE set.
        Intent home = nextStarted(TDLinkActivity.class);
        assertTrue(home.getBooleanExtra("BLE_MODE", false));
        // Pausing, handing over the intent and resuming delivers it to the running activity
        // through onNewIntent.
        controller.pause().newIntent(home).resume();
        idle();
        assertEquals("TAB_HOME", activity.tabHost.getCurrentTabTag());
        return (HomeFragment) activity.p().a("FRAGMENT_HOME");
    }

    @Test
    public void overBleTheMonitorFindsTheMeterAndHomeShowsItWithImportAndMeasure() {
        HomeFragment page = connectedHome();
        TDLinkActivity activity = controller.get();
        assertEquals("VELVERIA TD3140", page.meterNameText.getText().toString());

        page.importButton.performClick();
        Intent importing = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImportActivity.class.getName(), importing.getComponent().getClassName());
        assertEquals(ADDRESS, importing.getStringExtra("METER_MAC_ADDRESS"));
        assertTrue(importing.getBooleanExtra("BLE_MODE", false));
        page.measureButton.performClick();
        Intent measuring = shadowOf(activity).getNextStartedActivity();
        assertEquals(MeasurementActivity.class.getName(), measuring.getComponent().getClassName());
        assertTrue(measuring.getBooleanExtra("BLE_MODE", false));
        // The default of 0 means this passes only if the extra was really put.
        assertEquals(6, measuring.getIntExtra("MEASUREMENT_MODE", 0));

    }

    @Test
    public void overSppTheMeterStartingAMeasurementOpensTheStartDialogThenTheLiveViewWhichStopEnds() {
        AppHost.bindable(MeasurementService.class);
        pairMeter("VELVERIA TD3140");
        TDLinkActivity activity = launch();
        MonitorMeterConnectionService monitor = activity.monitorService;
        // Connecting before this would find no accept thread or server socket.
        await("the listening socket", () -> listening(monitor));
        // the meter reaches the phone's listening socket and its start button is pressed
        meter.connectTo(monitor.meterConnection.acceptThread.serverSocket);
        // A press on the meter's start button makes the app open the measurement screen with
        // startPending set.
        meter.measure();
        Intent measuring = nextStarted(MeasurementActivity.class);
        assertEquals(ADDRESS, measuring.getStringExtra("METER_MAC_ADDRESS"));
        assertTrue(MeasurementActivity.startPending);
        // Pause before building the new screen and stop after, the order one activity follows when
        // another covers it.
        controller.pause();
        ActivityController<MeasurementActivity> screen = Robolectric.buildActivity(MeasurementActivity.class, measuring).setup();
        controller.stop();

        // the start dialog: the meter is measuring, so the average switch is off and locked
        HomeDialogFragment start = (HomeDialogFragment) screen.get().p().a("FRAGMENT_MEASUREMENT_START_DIALOG");
        // The meter already measuring shows as an unchecked average switch that cannot be changed.
        assertTrue(!start.avgSwitch.isChecked());
        assertTrue(!start.avgSwitch.isEnabled());
        // a second on, the meter's frames give way to the live view
        aSecondOn(monitor);
        MeasureFragment live = (MeasureFragment) screen.get().p().a("FRAGMENT_MEASUREMENT_DIALOG");
        assertNotNull(live);
        // The empty check comes first so parseInt never sees an empty string.
        await("the live pressure", () -> !live.valueText.getText().toString().isEmpty()
                && Integer.parseInt(live.valueText.getText().toString()) > 20);
        live.stopButton.performClick();
        Intent back = nextStarted(TDLinkActivity.class);
        assertEquals(12, back.getIntExtra("MEASUREMENT_STATE", 0));
        // -1 means the stop left no meter error behind.
        assertEquals(-1, MeasurementService.sMeterError);
    }

    @Test
    public void overSppHomesMeasureWaitsAtTheStartDialogWhoseStartMeasuresInTheChosenMode() {
        AppHost.bindable(MeasurementService.class);
        pairMeter("VELVERIA TD3140");
        // A frame delay of 0 makes the meter send its frames at once.
        meter.frameMillis = 0;
        // a phone without Bluetooth LE keeps the classic link
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        launch();
        MonitorMeterConnectionService monitor = controller.get().monitorService;
        await("the listening socket", () -> listening(monitor));
        // the idle meter connects; the monitor finds a 3140 and brings Home forward
        meter.connectTo(monitor.meterConnection.acceptThread.serverSocket);
        // The Home intent goes straight to the running activity, as in connectedHome.
        controller.pause().newIntent(nextStarted(TDLinkActivity.class)).resume();
        idle();
        ActivityController<MeasurementActivity> screen = startMeasurement((HomeFragment) controller.get().p().a("FRAGMENT_HOME"));
        HomeDialogFragment start = (HomeDialogFragment) screen.get().p().a("FRAGMENT_MEASUREMENT_START_DIALOG");
        // a second on, the idle meter is asked without a wait whether it is measuring; the dialog stays
        long asked = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(System.currentTimeMillis() - asked < 5000L);
        assertTrue(start.isAdded() && start.startButton.getVisibility() == View.VISIBLE);
        // Start with Average on: the meter takes its three readings and the app saves them as an average
        start.avgSwitch.setChecked(true);
        start.startButton.performClick();
        // Three readings take much longer than other waits, so the limit is raised to 120 seconds.
        await("the meter's average reading", 120000L, () -> meter.readings.size() == 1);
        assertTrue(meter.readings.get(0).average);
        Intent back = nextStarted(TDLinkActivity.class);
        assertEquals(9, back.getIntExtra("MEASUREMENT_STATE", 0));
        List<BpRecord> saved = stored();
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).average);
    }

    @Test
    public void overBleTheMonitorOpensTheImportForAMeterOfAnotherModel() {
        pairMeter("VELVERIA TD3128");
        // The model is changed after pairing; the name still names a 3128.
        meter.model = "3128";
        inRange();
        launch();
        Intent importing = nextStarted(ImportActivity.class);
        assertEquals(ADDRESS, importing.getStringExtra("METER_MAC_ADDRESS"));
        assertTrue(importing.getBooleanExtra("BLE_MODE", false));
        // The default of true makes this pass only if the extra was put as false.
        assertTrue(!importing.getBooleanExtra("START_IMPORT_BY_LISTEN_MODE", true));
    }

    @Test
    public void fromTheTrayTheImportAndMeasureScreensOpenAndBleSkipsTheStartDialog() {
        AppHost.bindable(MonitorMeterConnectionService.class);
        // the tray opens either screen with an intent carrying no extras
        ImportActivity tray = Robolectric.buildActivity(ImportActivity.class, new Intent(context, ImportActivity.class)).setup().get();
        // An intent with no extras still opens the import dialog.
        assertNotNull(tray.p().a("FRAGMENT_IMPORT_DIALOG"));
        MeasurementActivity measure = Robolectric.buildActivity(MeasurementActivity.class, new Intent(context, MeasurementActivity.class)).setup().get();
        assertTrue(measure.p().a("FRAGMENT_MEASUREMENT_DIALOG") instanceof MeasureFragment);
        // over BLE a pending start opens the live view, not the classic link's start dialog
        MeasurementActivity.startPending = true;
        Intent ble = new Intent(context, MeasurementActivity.class).putExtra("METER_MAC_ADDRESS", ADDRESS)
                .putExtra("BLE_MODE", true).putExtra("MEASUREMENT_MODE", 6);
        measure = Robolectric.buildActivity(MeasurementActivity.class, ble).setup().get();
        assertTrue(measure.p().a("FRAGMENT_MEASUREMENT_DIALOG") instanceof MeasureFragment);
        // Over BLE the start dialog never comes up; the live view stands alone.
        assertTrue(measure.p().a("FRAGMENT_MEASUREMENT_START_DIALOG") == null);
    }

    /**
     * Takes whole days off now and fixes the time of day: daysAgo(1, 8) is yesterday at
     * 08:00:00.000.
     */
    private static Date daysAgo(int days, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private List<BpRecord> stored() {
        // Reads every record saved so far from the app's database.
        return RecordManager.getInstance(DatabaseHelper.getInstance(context).getWritableDatabase(), false).getRecords(false);
    }

    /** Home's import button; the import screen comes up over the main screen. */
    private ActivityController<ImportActivity> startImport(HomeFragment page) {
        page.importButton.performClick();
        // The intent is taken from the main activity's own queue of started activities.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        controller.pause();
        ActivityController<ImportActivity> screen = Robolectric.buildActivity(ImportActivity.class, intent).setup();
        // Stopping after setup leaves the main activity stopped, which backToMain later restarts.
        controller.stop();
        return screen;
    }

    /** The main screen brought back by the intent it was sent. */
    private void backToMain(Intent intent) {
        // The main screen was stopped behind another screen, so it gets the intent, then a restart
        // and a resume.
        controller.newIntent(intent).restart().resume();
        idle();
    }

    @Test
    public void overBleAnImportStoresTheNewReadingsSkipsTheOldAndCanClearTheMeter() {
        AppHost.bindable(ImportMeterRecordService.class);
        HomeFragment page = connectedHome();
        // Three readings dated one, two and three days back.
        meter.readings.add(new BpMeter.Reading(daysAgo(1, 8), 131, 86, 74));
        meter.readings.add(new BpMeter.Reading(daysAgo(2, 8), 122, 79, 68));
        meter.readings.add(new BpMeter.Reading(daysAgo(3, 8), 117, 75, 65));

        // in front, the import screen follows the service and returns to the Data tab
        ActivityController<ImportActivity> screen = startImport(page);
        Intent back = nextStarted(TDLinkActivity.class);
        assertEquals(16, back.getIntExtra("IMPORT_LAST_STATE", 0));
        // The import screen finished itself after sending the main screen back.
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        backToMain(back);
        assertEquals("TAB_DATA", controller.get().tabHost.getCurrentTabTag());
        assertNotNull(controller.get().p().a("FRAGMENT_RECORD_STACK"));
        // All three readings were new, so all three are stored.
        assertEquals(3, stored().size());
        // The import screen's service connection has been unbound.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size() > 0);
        AppHost.released(ImportMeterRecordService.class);

        // one new reading; the user leaves the import screen, which clears the meter when done
        meter.readings.add(0, new BpMeter.Reading(daysAgo(0, 7), 140, 90, 80));
        // Set before the second import, which should then clear the meter.
        PreferenceStore.putPreference(context, "AUTO_DELETE", true);
        controller.get().tabHost.getTabWidget().getChildAt(0).performClick();
        idle();
        screen = startImport((HomeFragment) controller.get().p().a("FRAGMENT_HOME"));
        // The screen is left at once; the import carries on in the service and ends with a
        // notification.
        screen.pause().stop();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        await("the finished import's notification", () -> ImportMeterRecordService.lastState == 16);
        // The finished import's notification is read back under id 1387.
        Notification done = shadowOf(notifications).getNotification(1387);
        assertEquals(context.getString(R.string.import_success), shadowOf(done).getContentText().toString());
        // Only the new reading is added to the three stored before.
        assertEquals(4, stored().size());
        assertTrue(meter.readings.isEmpty());

        // the notification leads back to the Data tab
        Intent tapped = shadowOf(done.contentIntent).getSavedIntents()[shadowOf(done.contentIntent).getSavedIntents().length - 1];
        Robolectric.buildActivity(ImportActivity.class, tapped).setup();
        back = nextStarted(TDLinkActivity.class);
        assertEquals(16, back.getIntExtra("IMPORT_LAST_STATE", 0));
        backToMain(back);
        assertEquals("TAB_DATA", controller.get().tabHost.getCurrentTabTag());
    }

    /** Home's measure button; the measurement screen comes up over the main screen. */
    private ActivityController<MeasurementActivity> startMeasurement(HomeFragment page) {
        page.measureButton.performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        controller.pause();
        ActivityController<MeasurementActivity> screen = Robolectric.buildActivity(MeasurementActivity.class, intent).setup();
        controller.stop();
        return screen;
    }

    @Test
    public void overBleALiveMeasurementIsShownAndSavedAndAMeterErrorShowsItsDialog() {
        AppHost.bindable(MeasurementService.class);
        HomeFragment page = connectedHome();
        // The result the meter reports next, as systolic, diastolic and pulse.
        meter.nextResult = new int[]{126, 82, 71};
        ActivityController<MeasurementActivity> screen = startMeasurement(page);
        MeasureFragment live = (MeasureFragment) screen.get().p().a("FRAGMENT_MEASUREMENT_DIALOG");
        // Waits until the live view has plotted at least one value.
        await("the live pressure and wave", () -> live.sysView.values.size() > 0);
        assertTrue(Integer.parseInt(live.valueText.getText().toString()) > 0);
        Intent back = nextStarted(TDLinkActivity.class);
        assertEquals(9, back.getIntExtra("MEASUREMENT_STATE", 0));
        screen.pause().stop().destroy();
        backToMain(back);
        assertEquals("TAB_DATA", controller.get().tabHost.getCurrentTabTag());
        List<BpRecord> saved = stored();
        assertEquals(1, saved.size());
        assertEquals(126, (int) saved.get(0).sys);
        assertEquals(82, (int) saved.get(0).dia);
        assertEquals(71, (int) saved.get(0).pulse);
        // The wave samples and their x values are saved with the reading.
        assertTrue(saved.get(0).waveSamples.size() > 0);
        assertTrue(saved.get(0).xValues.size() > 0);
        assertEquals(0, saved.get(0).af);

        // the cuff fails to inflate: the meter's error code comes up in a dialog, OK goes Home
        AppHost.released(MeasurementService.class);
        // With this error set, the meter's next measurement fails and the app shows the inflation
        // error text.
        meter.nextError = 1;
        controller.get().tabHost.getTabWidget().getChildAt(0).performClick();
        idle();
        screen = startMeasurement((HomeFragment) controller.get().p().a("FRAGMENT_HOME"));
        await("the error dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.measure_inflation_error), shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        back = nextStarted(TDLinkActivity.class);
        assertEquals(12, back.getIntExtra("MEASUREMENT_STATE", 0));
        backToMain(back);
        // OK on the error dialog leads to the Home tab, not the Data tab.
        assertEquals("TAB_HOME", controller.get().tabHost.getCurrentTabTag());
    }

    /** The next retry prompt, a dialog shown after the one given (null for the first). */
    private AlertDialog retryPrompt(AlertDialog after) {
        // Requiring a dialog other than after keeps a prompt from the round before from being
        // taken again; null accepts any first prompt.
        await("the retry prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != after && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.measure_retry), shadowOf(prompt).getMessage().toString());
        assertEquals(context.getString(R.string.common_yes), prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(context.getString(R.string.common_no), prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        return prompt;
    }

    @Test
    public void aLiveViewStoppedAndStartedAgainStillMovesItsBar() {
        AppHost.bindable(MeasurementService.class);
        pairMeter("VELVERIA TD3140");
        MonitorMeterConnectionService monitor = launch().monitorService;
        await("the listening socket", () -> listening(monitor));
        meter.connectTo(monitor.meterConnection.acceptThread.serverSocket);
        meter.measure();
        Intent measuring = nextStarted(MeasurementActivity.class);
        controller.pause();
        ActivityController<MeasurementActivity> screen = Robolectric.buildActivity(MeasurementActivity.class, measuring).setup();
        controller.stop();
        aSecondOn(monitor);
        MeasureFragment live = (MeasureFragment) screen.get().p().a("FRAGMENT_MEASUREMENT_DIALOG");
        // The bar must have a height before the screen goes off, so the check after it means
        // something.
        await("the bar's height", () -> live.barFullHeight > 0);
        // the screen turned off and on during the measurement
        screen.pause().stop().restart().resume();
        idle();
        MeasureFragment.updateBar(live, 190);
        assertTrue(live.barFullHeight > 0);
        // The bar's layout height must equal barFullHeight after the new value is drawn.
        assertEquals(live.barFullHeight, live.barImage.getLayoutParams().height);
        // Stops the measurement before tearDown closes the links.
        live.stopButton.performClick();
    }

    @Test
    public void overBleAnIrregularPulseAsksToMeasureAgainAndTheThirdIrregularRoundSavesAf() {
        AppHost.bindable(MeasurementService.class);
        HomeFragment page = connectedHome();
        meter.irregularPulse = true;
        // three full rounds: the meter sends its frames without a pause
        meter.frameMillis = 0;
        meter.nextResult = new int[]{118, 84, 90};
        ActivityController<MeasurementActivity> screen = startMeasurement(page);
        AlertDialog prompt = null;
        // Rounds 1 and 2 each bring a prompt, and the meter holds one reading per round so far.
        for (int round = 1; round <= 2; round++) {
            // an irregular round: the app asks to measure again; Yes sends the meter its start command
            prompt = retryPrompt(prompt);
            assertEquals(round, meter.readings.size());
            // Yes starts the next round, and the prompt must close.
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(!prompt.isShowing());
        }
        // the third irregular round confirms AF: no prompt, the reading is saved with the AF flag
        Intent back = nextStarted(TDLinkActivity.class);
        assertEquals(9, back.getIntExtra("MEASUREMENT_STATE", 0));
        assertEquals(3, meter.readings.size());
        // The latest dialog is still the second prompt, so the third round brought no new one.
        assertTrue(ShadowDialog.getLatestDialog() == prompt);
        screen.pause().stop().destroy();
        backToMain(back);
        assertEquals("TAB_DATA", controller.get().tabHost.getCurrentTabTag());
        List<BpRecord> saved = stored();
        assertEquals(1, saved.size());
        assertEquals(118, (int) saved.get(0).sys);
        // The saved reading carries the AF flag 1 and pulse type 5.
        assertEquals(1, saved.get(0).af);
        assertEquals(5, saved.get(0).pulseType);
    }
}
