/*
 * Runs the app's main activity under Robolectric and checks what starting it does: which tab
 * opens, the five tab indicators, the database and settings written on first run, the monitor
 * service being started and bound, and the chain of permission, location and Bluetooth prompts.
 * setUp clears the app's process-wide statics through AppHost and turns on the shadow Bluetooth
 * adapter and the GPS provider, so each test begins on a working phone and switches off only what
 * it tests. launch() builds the activity from the launcher intent and drains the main looper, and
 * tearDown pauses and stops the controller it keeps. A returning user, with permissions granted
 * and a paired meter stored before launch, starts on Home instead of Setting.
 */
package com.velveria.tdlink.bp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.e_2;
import android.support.v4.app.j_2;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import app.config.AppConstants;
import app.ui.AnalysisHostFragment;
import app.ui.FaqHostFragment;
import app.ui.NoDataFragment;
import app.ui.SettingFragment;
import app.ui.TutorialPdfFragment;
import app.util.PreferenceStore;

import host.AppHost;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

/** J01–J04: the start from the launcher, the tab routing, the location and Bluetooth prompts. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Context context;
    /**
     * Kept so a test can switch location providers on the shadow service after setUp has turned
     * GPS on.
     */
    private LocationManager location;
    /**
     * Set by launch(); tearDown acts only when a test launched something, and it stops only the
     * latest activity, because a second launch replaces this.
     */
    private ActivityController<TDLinkActivity> controller;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Must run before the launch: Robolectric keeps loaded classes between tests, so a static
        // left by an earlier test would change which tab or prompt appears.
        AppHost.newProcess();
        // Bluetooth and GPS start on, so the launch shows neither an enable request nor the
        // location settings; the tests that need those prompts switch them off before launch().
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        // ends the Bluetooth watch thread
        if (controller != null) {
            controller.pause().stop();
        }
    }

    private static void idle() {
        // Runs every task waiting on the main looper, such as posted fragment transactions,
        // broadcasts and work handed over by background threads, so the assertions that follow see
        // the state after them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TDLinkActivity launch() {
        // AppHost.launch also creates the monitor service and registers its binder, so the
        // activity's bindService gets a binder instead of null.
        controller = AppHost.launch();
        idle();
        return controller.get();
    }

    /** A user who allowed the app and paired a meter before. */
    private void returningUser() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The stored meter in slot 0 is what makes the activity start on Home; without it, as in
        // the first test, it starts on Setting.
        PreferenceStore.putPreference(context, "BLE_PAIRED_METER_NAME_0", "VELVERIA TD3140");
        PreferenceStore.putPreference(context, "BLE_PAIRED_METER_ADDR_0", "00:11:22:33:44:55");
    }

    /** An import or measurement screen ends and brings the app back, as the system does. */
    private void comeBack(Intent intent) {
        // Stops the activity, as leaving for the import or measurement screen would, then hands
        // over the return intent before restart and resume, so its extras are in place when the
        // activity resumes.
        controller.pause().stop();
        controller.newIntent(intent).restart().resume();
        idle();
    }

    private static String shownFragment(TDLinkActivity activity) {
        // The fragment comes from TabManager's static current tab; the assertion requires it to be
        // attached and on screen, so a tab whose fragment was added but is hidden fails here
        // instead of returning its tag.
        e_2 fragment = TDLinkActivity.TabManager.currentTab.fragment;
        assertTrue(fragment.isAdded() && fragment.getView().isShown());
        return fragment.getTag();
    }

    @Test
    public void firstStartCreatesTheDatabaseShowsFiveTabsAsksPermissionsAndBindsTheMonitor() {
        TDLinkActivity activity = launch();

        TabWidget tabs = activity.tabHost.getTabWidget();
        String[] titles = {"Home", "Data", "Analysis", "FAQ", "Setting"};
        assertEquals(5, tabs.getTabCount());
        // Titles are checked by index, so reordering the tabs fails at the first position that
        // moved.
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.title)).getText().toString());
            assertNotNull(((ImageView) tabs.getChildTabViewAt(i).findViewById(R.id.icon)).getDrawable());
        }
        // no meter paired yet: the no-meter page leads on to Setting
        assertEquals("TAB_SETTING", activity.tabHost.getCurrentTabTag());
        assertEquals("FRAGMENT_SETTING", shownFragment(activity));

        // Opened read-only straight from the file, so the test sees what the app actually wrote:
        // schema version 13, three setting rows with PRESSURE_UNIT first at "0", and one URL row
        // for each entry of AppConstants.siteUrls, in the same order.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("TDLinkBP.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(13, db.getVersion());
        Cursor settings = db.rawQuery("SELECT conf_name, conf_str_value FROM setting ORDER BY _id", null);
        assertEquals(3, settings.getCount());
        settings.moveToFirst();
        assertEquals("PRESSURE_UNIT", settings.getString(0));
        assertEquals("0", settings.getString(1));
        settings.close();
        Cursor sites = db.rawQuery("SELECT url FROM tele_health_system_url ORDER BY _id", null);
        assertEquals(AppConstants.siteUrls.length, sites.getCount());
        sites.moveToFirst();
        assertEquals(AppConstants.siteUrls[0], sites.getString(0));
        sites.close();
        db.close();
        // The pressure unit is also kept in preferences, and both stores must hold "0" after the
        // first run.
        assertEquals("0", PreferenceStore.getPreference(context, "PRESSURE_UNIT", "").toString());

        // Robolectric only records startService calls, so the first recorded start must be the
        // monitor service; the activity's connection must be among the bound ones, and
        // monitorService must already be set from the binder AppHost registered.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MonitorMeterConnectionService.class.getName(), started.getComponent().getClassName());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(activity.serviceConnection));
        assertNotNull(activity.monitorService);

        // location (fine and coarse) and camera first, then Bluetooth; the answer is remembered
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 1 asks for fine location, camera and coarse location in that order;
        // answering it with three grants is what makes the activity go on to request code 3, whose
        // first permission is BLUETOOTH_SCAN.
        assertEquals(1, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION), Arrays.asList(request.requestedPermissions));
        int granted = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {granted, granted, granted});
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, request.requestedPermissions[0]);
        // The permissions are granted on the shadow application before the result is delivered, so
        // a later check of them by the activity also passes; the two result codes assume the
        // second request holds two permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {granted, granted});
        // Once both answers are in, the confirmation is stored as "true" so a later start does not
        // ask again, and the activity stays open.
        assertEquals("true", PreferenceStore.getPreference(context, "PERMISSIONS_CONFIRMED", Boolean.FALSE).toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void tabsOpenTheirPagesReturnsLandOnDataOrHomeAndBackPopsTheFaqStack() {
        returningUser();
        TDLinkActivity activity = launch();
        assertEquals("TAB_HOME", activity.tabHost.getCurrentTabTag());
        assertEquals("FRAGMENT_HOME_NO_CONNECT", shownFragment(activity));

        // Clicking tab (i + 1) % 5 walks Data, Analysis, FAQ, Setting and, at i = 4, back to tab
        // 0, Home; Home with no meter connected shows a NoDataFragment under the tag
        // FRAGMENT_HOME_NO_CONNECT, so that class appears twice in kinds.
        String[] pages = {"FRAGMENT_NO_DATA", "FRAGMENT_ANALYSIS_STACK", "FRAGMENT_FAQ_STACK", "FRAGMENT_SETTING", "FRAGMENT_HOME_NO_CONNECT"};
        Class<?>[] kinds = {NoDataFragment.class, AnalysisHostFragment.class, FaqHostFragment.class, SettingFragment.class, NoDataFragment.class};
        for (int i = 0; i < 5; i++) {
            activity.tabHost.getTabWidget().getChildTabViewAt((i + 1) % 5).performClick();
            idle();
            assertEquals(pages[i], shownFragment(activity));
            assertEquals(kinds[i], activity.p().a(pages[i]).getClass());
        }

        // an import that ended with records read (16) opens Data; a measurement saved (12) opens Home
        comeBack(new Intent(context, TDLinkActivity.class).putExtra("BACK_FROM_IMPORT_ACTIVITY", true).putExtra("IMPORT_LAST_STATE", 16));
        assertEquals("TAB_DATA", activity.tabHost.getCurrentTabTag());
        assertEquals("FRAGMENT_NO_DATA", shownFragment(activity));
        comeBack(new Intent(context, TDLinkActivity.class).putExtra("BACK_FROM_MEASUREMENT_ACTIVITY", true).putExtra("MEASUREMENT_STATE", 12));
        assertEquals("TAB_HOME", activity.tabHost.getCurrentTabTag());

        // the FAQ page's Manual button pushes the manual onto the FAQ stack; Back pops it, then leaves
        activity.tabHost.getTabWidget().getChildTabViewAt(3).performClick();
        idle();
        activity.findViewById(R.id.btn_tutorial).performClick();
        idle();
        j_2 faq = activity.p().a("FRAGMENT_FAQ_STACK").g();
        assertTrue(faq.a("FRAGMENT_FAQ_TUTORIAL") instanceof TutorialPdfFragment);
        // The first Back removes the tutorial and shows the knowledge page again without
        // finishing; only the second Back, with the FAQ stack at its root, finishes the activity.
        activity.onBackPressed();
        idle();
        assertNull(faq.a("FRAGMENT_FAQ_TUTORIAL"));
        assertTrue(faq.a("FRAGMENT_FAQ_KNOWLEDGE").isVisible());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationOffOpensTheLocationSettingsAndTheReceiverFollowsTheProviders() {
        // Both providers are off, so no location source is available when the activity starts.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        TDLinkActivity activity = launch();

        // The activity opens the location settings with request code 2 and sets locationState to 3
        // while it waits; turning on only the network provider is enough to bring the state to 1.
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, prompt.intent.getAction());
        assertEquals(2, prompt.requestCode);
        assertEquals(3, TDLinkActivity.locationState);

        // the user turns location on in the settings
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The broadcast is limited to the app's own package so that the app's providers-changed
        // receiver gets it; the settings result is delivered after it, as on a device where the
        // change is made while the settings screen is open.
        context.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION).setPackage(context.getPackageName()));
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(1, TDLinkActivity.locationState);
    }

    @Test
    public void bluetoothOffIsAskedToBeTurnedOnAndNoAdapterIsNotSupported() throws Exception {
        returningUser();
        // With Bluetooth off at launch, it is the activity's watch thread, not the main thread,
        // that notices, so the enable request appears only after some real time has passed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        TDLinkActivity activity = launch();

        ShadowActivity.IntentForResult ask = null;
        // Polls at most 60 times with 50 ms sleeps, about three seconds, draining the looper each
        // time so that work the watch thread posted runs; if no request arrives in that time, ask
        // stays null and the next line throws.
        for (int i = 0; i < 60 && ask == null; i++) {
            Thread.sleep(50);
            idle();
            ask = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        assertEquals(0, ask.requestCode);
        // the user says yes: the monitor sets up its link to the paired meter
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        idle();
        // After the yes, the monitor service builds its meter connection with exactly one paired
        // meter, the slot 0 entry that returningUser stored.
        assertNotNull(activity.monitorService.meterConnection);
        assertEquals(1, activity.monitorService.meterConnection.pairedMeterCount);
        // back on, the watch restarts the scan once and then stops asking
        for (int i = 0; i < 60 && activity.bluetoothWasOff; i++) {
            Thread.sleep(50);
            idle();
        }
        assertFalse(activity.bluetoothWasOff);
        // The first activity is stopped here because launch() below replaces controller, and
        // tearDown would then stop only the second one.
        controller.pause().stop();

        // With Bluetooth reported as not supported, the second launch shows a dialog with the
        // not-supported message instead of an enable request.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        activity = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.import_mobile_not_suport), shadowOf(dialog).getMessage().toString());
    }
}
