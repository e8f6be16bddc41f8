/*
 * Runs the main tabbed screen: five tabs (Home, Data, Analysis, FAQ, Setting) whose content
 * fragments TabManager swaps into one container, a bound MonitorMeterConnectionService for the
 * meter link, and the location, storage, camera and Bluetooth permission requests. onStart binds
 * the service and routes to a tab from the Intent's BACK_FROM extras. onResume starts a one-second
 * BluetoothWatchThread that posts to MainHandler, either to ask for Bluetooth to be enabled or to
 * restart the scan, and onStop unbinds the service and resets the Bluetooth flags. Much of the
 * state is static (locationState, isResumed, rotationEnabled, TabManager.currentTab), so it is
 * shared with the other screens and with the location receiver.
 */
package com.velveria.tdlink.bp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.i_2;
import android.support.v4.app.j_2;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import app.exception.BluetoothInitException;
import app.callback.MeterAddressListener;
import app.data.ConfigStore;
import app.data.RecordManager;
import app.data2.BarcodeBuilder;
import app.common.ValueFormatter;
import app.meter.MeterSettingsFragment;
import app.meter2.MeterCommand;
import app.model.Snapshot;
import app.config.BpRanges;
import app.series.LabeledSeries;
import app.tasks.ExecutingListener;
import app.tasks.Listener;
import app.tasks.ListenerQueue;
import app.tasks.Task;
import app.tasks.TaskCompletionSource;
import app.tasks.UiThread;
import app.ui.AnalysisFragment;
import app.ui.AnalysisHostFragment;
import app.ui.FaqHostFragment;
import app.ui.HomeFragment;
import app.ui.NoDataFragment;
import app.ui.RecordListFragment;
import app.ui.RecordPagerFragment;
import app.ui.SettingFragment;
import app.ui.TrendFragment;
import app.ui.TutorialPdfFragment;
import app.util.DatabaseHelper;
import app.util.EmptyClickListener;
import app.util.PreferenceStore;
import app.util.ServiceChecker;
import app.util.UiUtils;

import com.google.android.gms.location.LocationRequest;
import com.velveria.tdlink.bp.ImportMeterRecordService.NotificationHandler;

import failures.TaskFailureException;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import location.internal.LocationSettingsApiCall;

public class TDLinkActivity extends android.support.v4.app.f_2 implements MeterAddressListener {

    private static final String TAG = "TDLinkActivity";

    /**
     * onActivityResult and onRequestPermissionsResult switch on these request codes, so each must
     * stay distinct from the others of its kind.
     */
    private static final int REQUEST_ENABLE_BT = 0;

    private static final int REQUEST_PERMISSIONS = 1;
    private static final int REQUEST_CHECK_SETTINGS = 2;
    private static final int REQUEST_PERMISSION_BLUETOOTH = 3;

    // true while the Bluetooth scan/connect permissions are not granted
    public static boolean bluetoothPermissionMissing = true;
    /**
     * While this is true, onActivityResult treats the next result of any request code as a barcode
     * scan result and then clears the flag.
     */
    public static boolean scanRequested;

    /**
     * Set by TabManager.onTouch once the Data (index 1) or Analysis (index 2) indicator is
     * pressed; nothing in this class clears it.
     */
    public static boolean dataOrAnalysisTabTouched;
    /**
     * True between onResume and onStop; BluetoothWatchThread loops only while it holds, and
     * MainHandler restarts the scan only when it is set.
     */
    public static boolean isResumed;
    /**
     * Written by onTabChanged: true for Analysis and for Data with at least one record. It picks
     * sensor or portrait orientation at the end of each switch.
     */
    public static boolean rotationEnabled;
    public static boolean autoImportStarted;
    public static boolean autoImportBlocked;
    // The Data and Analysis pages each show their action-sheet slide-in once.
    public static boolean pendingSlideIn = true;
    public static boolean showSlideIn = true;
    public static boolean connectionPaused;
    public static boolean meterConnected;
    public static boolean importFinished;

    /**
     * False when ValueFormatter.getBluetoothAdapter threw in onCreate. BluetoothWatchThread then
     * never loops, which matters because mainHandler stays null in that case.
     */
    public boolean bluetoothReady = false;
    /**
     * Set true in onStart right after bindService, before onServiceConnected, so monitorService
     * can still be null while this is true; callers check both.
     */
    public boolean serviceBound = false;
    /**
     * Lets BluetoothWatchThread ask for Bluetooth to be turned on. It is cleared when the user
     * declines the enable prompt, so the prompt is not repeated every second, and set again by
     * onStart, by onStop and by onResume unless bluetoothDisabled is set.
     */
    public boolean resumeFlag;
    /**
     * Records that the watch thread saw the adapter off, so the first poll that finds it on again
     * posts message 1 once.
     */
    public boolean bluetoothWasOff;
    /**
     * Set when the user declines the enable prompt; onResume then leaves resumeFlag false.
     */
    public boolean bluetoothDisabled;
    /**
     * True from the moment MainHandler launches the enable prompt until onActivityResult gets
     * REQUEST_ENABLE_BT; it blocks duplicate prompts.
     */
    public boolean enableRequestPending;
    public BluetoothAdapter bluetoothAdapter;
    public MonitorMeterConnectionService monitorService;
    /**
     * 0 means location off, 1 means on, and 3 means the off state was already handled in onCreate
     * or onResume. Because checkLocationSettings runs only from onCreate while this is 0, moving
     * to 3 stops it from running again until onStop or the receiver writes 0.
     */
    public static int locationState;

    /**
     * Case-sensitive substring match against four fixed markers plus BpRanges.supportedMeterName;
     * one hit is enough, so any name containing TNG anywhere passes.
     */
    public static boolean isSupportedMeterName(String bluetoothName) {
        return bluetoothName.contains("CUFF") || bluetoothName.contains("VELVERIA TD3140") || bluetoothName.contains("TEST-") || bluetoothName.contains("TNG") || bluetoothName.contains(BpRanges.supportedMeterName);
    }

    @Override
    public final void onMeterAddressSelected(String macAddress) {
        // Does nothing until onStart has bound the service; the chosen address goes to
        // ImportActivity with listen mode off.
        if (serviceBound) {
            Intent importIntent = new Intent(this, ImportActivity.class);
            importIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            importIntent.putExtra("METER_MAC_ADDRESS", macAddress);
            importIntent.putExtra("START_IMPORT_BY_LISTEN_MODE", false);
            startActivity(importIntent);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result counts as a scan result either by its Intent action or by the static
        // scanRequested flag, whatever the request code. The flag is reset here, so only one
        // result is routed this way.
        if ((data != null && data.getAction() != null && data.getAction().equals("com.google.zxing.client.android.SCAN.TDLink_BP")) || scanRequested) {
            scanRequested = false;
            final android.support.v4.app.e_2 f = p().a("FRAGMENT_SETTING");
            Handler handler = new Handler();
            // ScanResultRunnable runs 500 ms later on a Handler created on this main thread, and
            // receives whatever p().a returned for FRAGMENT_SETTING.
            handler.postDelayed(new ScanResultRunnable(f, requestCode, resultCode, data), 500);
        } else {
            switch (requestCode) {
                case REQUEST_ENABLE_BT: {
                    enableRequestPending = false;
                    // On acceptance, the service link is set up and the scan started here only
                    // while bluetoothEnableRequested is false; the flag is cleared below in both
                    // outcomes.
                    if (resultCode == RESULT_OK) {
                        bluetoothDisabled = false;
                        if (!bluetoothEnableRequested) {
                            if (serviceBound) {
                                if (monitorService != null) {
                                    monitorService.setupBluetoothConnection();
                                }
                            }

                            startMonitorScan();
                        }
                    } else {
                        // On refusal, the adapter gets disable(), and bluetoothDisabled plus a
                        // cleared resumeFlag stop BluetoothWatchThread from prompting again until
                        // onStart or onStop resets them, unless bluetoothEnableRequested is set.
                        Log.d(TAG, "BT not enabled");
                        ValueFormatter.getBluetoothAdapter();
                        ValueFormatter.getBluetoothAdapter().disable();
                        bluetoothDisabled = true;
                        resumeFlag = false;
                    }
                    bluetoothEnableRequested = false;
                    break;
                }
                case REQUEST_CHECK_SETTINGS:
                    // Only logged; the receiver and onStop are what update locationState.
                    Log.i(TAG, resultCode == RESULT_OK
                            ? "User agreed to make required location settings changes."
                            : "User chose not to make required location settings changes.");
                    break;
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // FAQ keeps its own stack. With no FAQ fragment the press is dropped, with entries in fm.f
        // the press goes to fm.W(), and only an empty list falls through to the default back
        // handling.
        String currentTab = tabHost.getCurrentTabTag();
        if (TabManager.TAB_FAQ.equals(currentTab)) {
            final android.support.v4.app.e_2 f = p().a("FRAGMENT_FAQ_STACK");
            if (f == null) {
                return;
            }
            final j_2 fm = f.g();
            ArrayList<android.support.v4.app.b_2> backStack = fm.f;
            if ((backStack != null ? backStack.size() : 0) > 0) {
                fm.W();
                return; // no super
            }
        } else if (TabManager.TAB_SETTING.equals(currentTab)) {
            // On Setting, unsaved changes that are not already being left trigger confirmLeave(2,
            // null) and keep the activity open.
            final SettingFragment f = (SettingFragment) p().a("FRAGMENT_SETTING");
            if (f != null && !f.navigatingAway && f.hasUnsavedChanges()) {
                f.confirmLeave(2, null);
                return; // no super
            }
        }

        super.onBackPressed();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String tab = tabHost.getCurrentTabTag();
        // Landscape on Data rebuilds the record list: the existing RecordListFragment gets
        // T(false) and a new one is passed to X under the same tag. Analysis does the same for the
        // trend fragment, but only while the analysis stack exists.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (tab.equals(TabManager.TAB_DATA)) {
                final j_2 fm = p();
                RecordListFragment recordListFragment = (RecordListFragment) fm.a("FRAGMENT_RECORD_LIST");
                if (recordListFragment != null) {
                    recordListFragment.T(false);
                }
                RecordListFragment f = new RecordListFragment();
                f.X(p(), "FRAGMENT_RECORD_LIST");
            } else if (tab.equals(TabManager.TAB_ANALYSIS)) {
                final j_2 fm = p();
                android.support.v4.app.e_2 analysisStack = fm.a("FRAGMENT_ANALYSIS_STACK");
                if (analysisStack != null) {
                    TrendFragment trendFragment = (TrendFragment) fm.a("FRAGMENT_ANALYSIS_TREND");
                    if (trendFragment != null) {
                        trendFragment.T(false);
                    }
                    TrendFragment f = new TrendFragment();
                    f.X(p(), "FRAGMENT_ANALYSIS_TREND");
                }

            }

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Back in portrait on Analysis, the analysis fragment inside the stack re-adds its
            // layout listener to its root view's tree observer. Nothing happens when the stack or
            // that fragment is missing.
            if (tab.equals(TabManager.TAB_ANALYSIS)) {
                final j_2 fm = p();
                final android.support.v4.app.e_2 analysisStack = fm.a("FRAGMENT_ANALYSIS_STACK");
                if (analysisStack == null) {
                    return;
                }

                final android.support.v4.app.e_2 fragment = analysisStack.g().a("FRAGMENT_ANALYSIS");
                if (fragment != null) {
                    AnalysisFragment af = (AnalysisFragment) fragment;
                    af.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(af.layoutListener);
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        SQLiteDatabase db = DatabaseHelper.getInstance(this).getWritableDatabase();
        RecordManager.getInstance(db, false);
        ConfigStore conf = ConfigStore.getInstance(db, false);
        ArrayList<String> list = new ArrayList<String>();
        list.add("PRESSURE_UNIT");
        BarcodeBuilder source = conf.confTable;
        ArrayList<String> columns = new ArrayList<String>();
        columns.add("conf_name");
        columns.add("conf_value_type");
        columns.add("conf_byte_value");
        columns.add("conf_ft_value");
        columns.add("conf_int_value");
        columns.add("conf_str_value");
        // Copies the PRESSURE_UNIT setting into preferences. Every row of the setting table is
        // read into a Snapshot (conf_str_value lands in row.type), then only names found in list
        // are kept, and the last duplicate wins in the map. With no such row, null is passed to
        // putPreference.
        String str = " SELECT " + BarcodeBuilder.join(columns);
        Cursor cursor = source.query(null, str + " FROM setting WHERE 1 = 1 ");
        ArrayList<Snapshot> rows = new ArrayList<Snapshot>();
        while (cursor.moveToNext()) {
            Snapshot row = new Snapshot();
            row.name = cursor.getString(cursor.getColumnIndexOrThrow("conf_name"));
            row.width = cursor.getInt(cursor.getColumnIndexOrThrow("conf_value_type"));
            row.bytes = cursor.getBlob(cursor.getColumnIndexOrThrow("conf_byte_value"));
            row.height = cursor.getInt(cursor.getColumnIndexOrThrow("conf_int_value"));
            row.scale = cursor.getFloat(cursor.getColumnIndexOrThrow("conf_ft_value"));
            row.type = cursor.getString(cursor.getColumnIndexOrThrow("conf_str_value"));
            rows.add(row);
        }
        cursor.close();
        Map<String, String> values = new HashMap<String, String>();
        for (Snapshot row : rows) {
            if (!list.contains(row.name)) {
                continue;
            }
            values.put(row.name, row.type);
        }
        PreferenceStore.putPreference(TDLinkActivity.this, "PRESSURE_UNIT", values.get("PRESSURE_UNIT"));

        // Tabs are added in the order Home, Data, Analysis, FAQ, Setting. TabManager.onTouch maps
        // indicator indices 0 to 4 back to tags in that order, so the two must change together.
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        tabManager = new TabManager(this, tabHost);

        {
            // Home has two alternative contents keyed by tag, and onTabChanged picks FRAGMENT_HOME
            // or FRAGMENT_HOME_NO_CONNECT from the meter connection. Each tag maps to itself and
            // gets no arguments.
            HashMap<String, String> tags = new HashMap<String, String>();
            tags.put("FRAGMENT_HOME_NO_CONNECT", "FRAGMENT_HOME_NO_CONNECT");
            tags.put("FRAGMENT_HOME", "FRAGMENT_HOME");

            HashMap<String, Class<?>> fragments = new HashMap<String, Class<?>>();
            fragments.put("FRAGMENT_HOME_NO_CONNECT", NoDataFragment.class);
            fragments.put("FRAGMENT_HOME", HomeFragment.class);

            HashMap<String, Bundle> args = new HashMap<String, Bundle>();
            args.put("FRAGMENT_HOME_NO_CONNECT", null);
            args.put("FRAGMENT_HOME", null);

            tabManager.addTab(tabHost, TabManager.TAB_HOME, tags, fragments, args);
        }
        {
            HashMap<String, String> tags = new HashMap<String, String>();
            // Data alternates between NoDataFragment and RecordPagerFragment according to the
            // record count.
            tags.put("FRAGMENT_NO_DATA", "FRAGMENT_NO_DATA");
            tags.put("FRAGMENT_RECORD_STACK", "FRAGMENT_RECORD_STACK");

            HashMap<String, Class<?>> fragments = new HashMap<String, Class<?>>();
            fragments.put("FRAGMENT_NO_DATA", NoDataFragment.class);
            fragments.put("FRAGMENT_RECORD_STACK", RecordPagerFragment.class);

            HashMap<String, Bundle> args = new HashMap<String, Bundle>();
            args.put("FRAGMENT_NO_DATA", null);
            args.put("FRAGMENT_RECORD_STACK", null);

            tabManager.addTab(tabHost, TabManager.TAB_DATA, tags, fragments, args);
        }

        {
            HashMap<String, String> tags = new HashMap<String, String>();
            tags.put("FRAGMENT_ANALYSIS_STACK", "FRAGMENT_ANALYSIS_STACK");

            HashMap<String, Class<?>> fragments = new HashMap<String, Class<?>>();
            fragments.put("FRAGMENT_ANALYSIS_STACK", AnalysisHostFragment.class);

            HashMap<String, Bundle> args = new HashMap<String, Bundle>();
            args.put("FRAGMENT_ANALYSIS_STACK", null);

            tabManager.addTab(tabHost, TabManager.TAB_ANALYSIS, tags, fragments, args);
        }

        {
            HashMap<String, String> tags = new HashMap<String, String>();
            // onTabChanged only ever picks FRAGMENT_FAQ_STACK; the tutorial tag is still searched
            // by addTab's restore loop.
            tags.put("FRAGMENT_FAQ_STACK", "FRAGMENT_FAQ_STACK");
            tags.put("FRAGMENT_FAQ_TUTORIAL", "FRAGMENT_FAQ_TUTORIAL");

            HashMap<String, Class<?>> fragments = new HashMap<String, Class<?>>();
            fragments.put("FRAGMENT_FAQ_STACK", FaqHostFragment.class);
            fragments.put("FRAGMENT_FAQ_TUTORIAL", TutorialPdfFragment.class);

            HashMap<String, Bundle> args = new HashMap<String, Bundle>();
            args.put("FRAGMENT_FAQ_STACK", null);
            args.put("FRAGMENT_FAQ_TUTORIAL", null);

            tabManager.addTab(tabHost, TabManager.TAB_FAQ, tags, fragments, args);

        }
        {
            HashMap<String, String> tags = new HashMap<String, String>();
            tags.put("FRAGMENT_SETTING", "FRAGMENT_SETTING");

            HashMap<String, Class<?>> fragments = new HashMap<String, Class<?>>();
            fragments.put("FRAGMENT_SETTING", SettingFragment.class);

            HashMap<String, Bundle> args = new HashMap<String, Bundle>();
            args.put("FRAGMENT_SETTING", null);

            tabManager.addTab(tabHost, TabManager.TAB_SETTING, tags, fragments, args);
        }

        String serviceName = "MonitorMeterConnectionService";
        // The service is started with startService here, bound in onStart and stopped in
        // onDestroy, so unbinding in onStop alone does not end it.
        if (!ServiceChecker.isServiceRunning(TDLinkActivity.this)) {
            Log.d("ServiceUtils", "Starting Service:" + serviceName);
            Intent serviceIntent = new Intent(this, MonitorMeterConnectionService.class);
            startService(serviceIntent);
        } else {
            Log.i("ServiceUtils", "Service already running !!!!! : " + serviceName);
        }

        try {
            // If the adapter cannot be obtained, mainHandler stays null, the saved tab is not
            // restored and the unsupported dialog is shown. bluetoothReady false keeps the watch
            // thread from using either.
            bluetoothAdapter = ValueFormatter.getBluetoothAdapter();
            bluetoothReady = true;
            mainHandler = new MainHandler(TDLinkActivity.this);
            // On recreation the saved TAB is restored with recover true, so that tab's fragment is
            // removed and built again.
            if (savedInstanceState != null) {
                String tab = savedInstanceState.getString("TAB");
                tabManager.switchToTab(tab, true);
            }
        } catch (BluetoothInitException e) {
            bluetoothReady = false;
            new UnsupportedImportDialog().X(p(), "FRAGMENT_ALERT_DIALOG");
        }
        // The receiver acts only on PROVIDERS_CHANGED. From API 33 the registration passes
        // RECEIVER_NOT_EXPORTED.
        final IntentFilter filter = new IntentFilter("android.location.PROVIDERS_CHANGED");
        filter.addAction("android.intent.action.PROVIDER_CHANGED");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(locationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(locationReceiver, filter);
        }

        // isGpsEnabled checks only the GPS provider. With it off and locationState 0, the settings
        // check runs and the state becomes 3, so later resumes and new instances skip it until the
        // state returns to 0.
        if (!isGpsEnabled()) {
            if (locationState == 0) {
                checkLocationSettings();
                locationState = 3;
            }
        } else {
            locationState = 1;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Undoes onCreate: unregisters the receiver, closes the meter connection and stops the
        // service if it is running.
        unregisterReceiver(locationReceiver);

        if (monitorService != null) {
            monitorService.stopConnection();
        }

        String serviceName = "MonitorMeterConnectionService";
        if (ServiceChecker.isServiceRunning(this)) {
            Log.d("ServiceUtils", "Starting Service: " + serviceName);
            Intent serviceIntent = new Intent(TDLinkActivity.this, MonitorMeterConnectionService.class);
            this.stopService(serviceIntent);
        } else {
            Log.i("ServiceUtils", "Service: " + serviceName + " not running !!!!!");
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        /** using setIntent() is essential... **/
        setIntent(intent);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissionsKey, int[] grantResults) {
        if (grantResults.length == 0) {
            //user interrupted，permission request cancelled
            return;
        }

        switch (requestCode) {

            case REQUEST_PERMISSIONS:
                // Indices follow requestRuntimePermissions. Below API 33, [0] is fine location,
                // [1] storage and [2] camera, and all three must be granted or finish() is called;
                // from 33, [0] is fine location and [1] camera. Coarse location, the last entry,
                // is never read.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    //Location, Storage PermissionGranted

                    if (Build.VERSION.SDK_INT < 33) {
                        if (grantResults[2] != PackageManager.PERMISSION_GRANTED) {
                            finish();
                        }
                    }

                    SharedPreferences pref = getSharedPreferences("com.velveria.tdlink.bp_preferences", 0);
                    // PERMISSIONS_CONFIRMED is read only when the key exists, so the first run
                    // always asks for Bluetooth. Later runs ask again only if false was stored or
                    // the permissions are no longer held.
                    final boolean permissionsConfirmed = pref.contains("PERMISSIONS_CONFIRMED") ? Boolean.valueOf(PreferenceStore.getPreference(TDLinkActivity.this, "PERMISSIONS_CONFIRMED", Boolean.FALSE).toString()) : false;

                    // Bluetooth permissions may have been revoked in the app settings, so check them again
                    if (permissionsConfirmed == false || hasBluetoothPermissions() == false) {
                        requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_PERMISSION_BLUETOOTH);
                    }
                } else {
                    // Location, (Camera), Storage permissions denied: exit
                    finish();
                }
                break;

            case REQUEST_PERMISSION_BLUETOOTH:
                // Only grantResults[0], the BLUETOOTH_SCAN answer, decides the outcome, and the
                // stored PERMISSIONS_CONFIRMED follows it.
                if (grantResults.length > 0) {
                    int result = grantResults[0];
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        bluetoothPermissionMissing = false;

                        if (serviceBound) {
                            if (monitorService != null) {
                                monitorService.setupBluetoothConnection();
                            }
                        }

                        // State 1 means onStart launched the first runtime request. After the
                        // Bluetooth grant, the meter settings search button gets performClick(),
                        // and the state moves to 2 so this happens once.
                        if (permissionFlowState == 1) {
                            SettingFragment sf = (SettingFragment) p().a("FRAGMENT_SETTING");
                            if (sf != null) {
                                MeterSettingsFragment msf = sf.meterDialogFragment;
                                if (msf != null) {
                                    msf.searchButton.performClick();
                                }
                            }
                            permissionFlowState = 2;
                        }
                    } else if (result == PackageManager.PERMISSION_DENIED) {
                        bluetoothPermissionMissing = true;
                        // The error dialog appears only when shouldShowRequestPermissionRationale
                        // returns false for BLUETOOTH_CONNECT. It cannot be cancelled, and its
                        // button uses EmptyClickListener.
                        if (!shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {
                            String btMessage = getString(R.string.error_bluetooth_not_granted);
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(R.string.error).setMessage(btMessage).setPositiveButton(R.string.yes, new EmptyClickListener());
                            builder.setCancelable(false).show();
                        }
                    }

                    PreferenceStore.putPreference(TDLinkActivity.this, "PERMISSIONS_CONFIRMED", !bluetoothPermissionMissing);
                }
                break;

            default:

        }
    }

    @Override
    public final synchronized void onResume() {
        super.onResume();

        // Unlike onCreate, a resume with GPS off only moves locationState from 0 to 3, without
        // running the settings check.
        if (!isGpsEnabled()) {
            if (locationState == 0) {
                locationState = 3;
            }
        }

        boolean measurementBleBackHereUseForBackToTab = getIntent().getBooleanExtra("BACK_FROM_MEASUREMENT_ACTIVITY", false);
        boolean monitorMeterBleDisconnectBackFromImport = getIntent().getBooleanExtra("BACK_FROM_MONITORMETER", false);
        boolean importingBleBackHereUseForBackToTab = getIntent().getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false);
        boolean backFromBleDisconnect = getIntent().getBooleanExtra("BACK_FROM_BLE_DISCONNECT", false);

        // When any of these four extras is set, onStart runs again here, repeating the bind and
        // the tab routing from the current Intent.
        if (measurementBleBackHereUseForBackToTab || monitorMeterBleDisconnectBackFromImport || importingBleBackHereUseForBackToTab || backFromBleDisconnect) {
            onStart();
        }

        isResumed = true;

        // resumeFlag is false only after the user declined Bluetooth, and then the watch thread
        // will not prompt.
        if (bluetoothDisabled == false) {
            resumeFlag = true;
        } else {
            resumeFlag = false;
        }

        // onStop only drops the reference, so a new thread is made after each stop; the previous
        // thread's loop ends when it finds isResumed false.
        if (bluetoothWatchThread == null) {

            bluetoothWatchThread = new BluetoothWatchThread();
            bluetoothWatchThread.start();
        }

        // Called on each resume, and from MainHandler when Bluetooth comes back on.
        startMonitorScan();

    }


    @Override
    @SuppressLint("MissingSuperCall")
    public final void onSaveInstanceState(Bundle outState) {
        // Only the current tab tag is saved, and onCreate restores it through switchToTab(tab,
        // true).
        String currentTab = tabHost.getCurrentTabTag();
        outState.putString("TAB", currentTab);

    }

    @Override
    public final void onStart() {
        super.onStart();
        /* BindService */
        Intent intent = new Intent(this, MonitorMeterConnectionService.class);
        // serviceBound is set before the connection callback arrives; monitorService stays null
        // until onServiceConnected.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        serviceBound = true;

        // Each start clears the Bluetooth prompt state, so the watch thread may prompt again after
        // the activity comes back.
        resumeFlag = true;
        bluetoothEnableRequested = false;
        enableRequestPending = false;
        bluetoothWasOff = false;
        bluetoothDisabled = false;

        boolean importingBleBackHereUseForBackToTab = getIntent().getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false);
        boolean uploadingBackHereUseForBackToTab = getIntent().getBooleanExtra("BACK_FROM_UPLOAD_ACTIVITY", false);
        boolean measurementBleBackHereUseForBackToTab = getIntent().getBooleanExtra("BACK_FROM_MEASUREMENT_ACTIVITY", false);
        int measurementBleLastState = getIntent().getIntExtra("MEASUREMENT_STATE", 0);
        boolean monitorMeterBleDisconnectBackFromImport = getIntent().getBooleanExtra("BACK_FROM_MONITORMETER", false);
        // Routing checks, in order: a return from measurement, from import or from the meter
        // monitor; a running import or measurement, whose screen is reopened; a return from
        // upload; a running upload; and otherwise the current tab is redrawn. The measurement,
        // import and monitor BACK_FROM flags are cleared after use, so a later onStart does not
        // route again.
        if (measurementBleBackHereUseForBackToTab) {
            switch (measurementBleLastState) {
                // MEASUREMENT_STATE 12 goes to Home, and 9 goes to Data with the state reset to 0.
                case 12:
                    tabManager.switchToTab(TabManager.TAB_HOME, false);
                    break;
                case 9:
                    tabManager.switchToTab(TabManager.TAB_DATA, false);
                    getIntent().putExtra("MEASUREMENT_STATE", 0);
                    break;
                default:
                    // Otherwise Home is redrawn if it is the current tab and its fragment is
                    // missing or has a z value other than FRAGMENT_HOME_NO_CONNECT, or if the
                    // service reports a connected supported meter. In any other case no switch is
                    // made.
                    if (TabManager.currentTab.tag.equals(TabManager.TAB_HOME)) {
                        String fragmentTag = TabManager.currentTab.fragment != null ? TabManager.currentTab.fragment.z : null;
                        if (fragmentTag != null && fragmentTag.equals("FRAGMENT_HOME_NO_CONNECT")) {
                            if (this.monitorService != null) {
                                if (this.monitorService.meterConnection != null) {
                                    if (this.monitorService.meterConnection.isConnected() && TDLinkActivity.isSupportedMeterName(this.monitorService.meterConnection.deviceName)) {
                                        tabManager.switchToTab(TabManager.TAB_HOME, false);
                                    }
                                }
                            }
                        } else {
                            tabManager.switchToTab(TabManager.TAB_HOME, false);
                        }
                    } else {
                        if (this.monitorService != null) {
                            if (this.monitorService.meterConnection != null) {
                                if (this.monitorService.meterConnection.isConnected() && TDLinkActivity.isSupportedMeterName(this.monitorService.meterConnection.deviceName)) {
                                    tabManager.switchToTab(TabManager.TAB_HOME, false);
                                }
                            }
                        }
                    }
                    break;
            }
            getIntent().putExtra("BACK_FROM_MEASUREMENT_ACTIVITY", false);
        } else if (importingBleBackHereUseForBackToTab) {
            int importingBleLastState = getIntent().getIntExtra("IMPORT_LAST_STATE", 0);
            // ImportMeterRecordService.lastState is reset to 0 after FINISH_IMPORT or
            // TURN_OFF_METER. An IMPORT_LAST_STATE of FINISH_IMPORT opens Data and zeroes
            // LASTED_IMPORT_HAPPENED; any other value opens Home.
            if (ImportMeterRecordService.lastState == NotificationHandler.FINISH_IMPORT || ImportMeterRecordService.lastState == NotificationHandler.TURN_OFF_METER) {
                ImportMeterRecordService.lastState = 0;
            }

            if (importingBleLastState == NotificationHandler.FINISH_IMPORT) {
                tabManager.switchToTab(TabManager.TAB_DATA, false);
                PreferenceStore.putPreference(TDLinkActivity.this, "LASTED_IMPORT_HAPPENED", 0);
            } else {
                tabManager.switchToTab(TabManager.TAB_HOME, false);
            }
            getIntent().putExtra("BACK_FROM_IMPORT_ACTIVITY", false);
        } else if (monitorMeterBleDisconnectBackFromImport) {
            tabManager.switchToTab(TabManager.TAB_HOME, false);
            getIntent().putExtra("BACK_FROM_MONITORMETER", false);
        } else if (ImportActivity.importing) {
            // A running import or measurement brings its activity back to the front with a null
            // meter address.
            Intent importIntent = new Intent(this, ImportActivity.class);
            importIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            importIntent.putExtra("METER_MAC_ADDRESS", (String) null);
            importIntent.putExtra("START_IMPORT_BY_LISTEN_MODE", false);
            startActivity(importIntent);
        } else if (MeasurementActivity.measuring) {
            Intent measIntent = new Intent(this, MeasurementActivity.class);
            measIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            measIntent.putExtra("METER_MAC_ADDRESS", (String) null);
            MeasurementActivity.startPending = false;
            startActivity(measIntent);
        } else if (uploadingBackHereUseForBackToTab) {
            int uploadingLastState = getIntent().getIntExtra("UPLOAD_LAST_STATE", 0);
            getIntent().putExtra("UPLOAD_LAST_STATE", 0);
            // UPLOAD_LAST_STATE has already been reset to 0. States 10, 3 or 0 (0 also when the
            // extra is missing) go to Home, and others go to Setting.
            if (uploadingLastState == 10 || uploadingLastState == 3 || uploadingLastState == 0) {
                tabManager.switchToTab(TabManager.TAB_HOME, false);
            } else {
                tabManager.switchToTab(TabManager.TAB_SETTING, false);
            }

        } else if (UploadActivity.uploadRunning) {
            Intent uploadActivityIntent = new Intent(this, UploadActivity.class);
            uploadActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(uploadActivityIntent);
        } else {
            String currentTab = tabHost.getCurrentTabTag();
            // Switching to the tab that is already current still runs onTabChanged, so its content
            // is chosen again; for example, Data swaps between its no-data and record views.
            tabManager.switchToTab(currentTab, false);
        }

        // Runs once per activity instance. Missing runtime permissions lead to the request, and
        // the Bluetooth request follows from onRequestPermissionsResult; if the permissions are
        // already held, Bluetooth is not requested here.
        if (permissionFlowState == 0) {
            if (hasLocationAndStoragePermissions() == false) {
                permissionFlowState = 1;
            } else {
                permissionFlowState = 2;
            }

            if (permissionFlowState == 1) {
                requestRuntimePermissions();
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // locationState becomes 0 or 1 from the GPS provider alone, replacing any 3.
        if (isGpsEnabled()) {
            locationState = 1;
        } else {
            locationState = 0;
        }

        isResumed = false;
        // This is the tag UnsupportedImportDialog is shown under.
        UiUtils.dismissDialogByTag(p(), "FRAGMENT_ALERT_DIALOG");
        /* Unbind Service */
        if (serviceBound) {
            // Unbound even before the service has connected, so the next onStart binds afresh.
            unbindService(serviceConnection);
            serviceBound = false;
        }

        // The flags are reset as in onStart and the thread reference is dropped; the running
        // thread ends once it sees the isResumed false set above.
        resumeFlag = true;
        bluetoothEnableRequested = false;
        enableRequestPending = false;
        bluetoothWasOff = false;
        bluetoothDisabled = false;
        if (bluetoothWatchThread != null) {
            bluetoothWatchThread = null;
        }

        String currentTab = tabHost.getCurrentTabTag();

        if (!TabManager.TAB_HOME.equals(currentTab) && !TabManager.TAB_DATA.equals(currentTab) && !TabManager.TAB_ANALYSIS.equals(currentTab) && !TabManager.TAB_FAQ.equals(currentTab)) {
            TabManager.TAB_SETTING.equals(currentTab);
        }
        // close the meter connection unless a measurement or an import is running
        if (monitorService != null) {
            if (!MeasurementActivity.measuring && !ImportActivity.importing) {
                monitorService.stopConnection();
                // With BLE supported, a connection whose getConnectionState() returns 3 also gets
                // leDisconnect().
                if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    if (monitorService.meterConnection != null && monitorService.meterConnection.getConnectionState() == 3) {
                        monitorService.meterConnection.leDisconnect();
                    }
                }
            }
        }
    }

    public BluetoothWatchThread bluetoothWatchThread;
    public MainHandler mainHandler;
    public TabHost tabHost;
    public TabManager tabManager;

    /**
     * Static. It is cleared by onStart, by onStop and after each enable result. It also lets the
     * watch thread prompt while resumeFlag is false, and it keeps the accepted branch of
     * onActivityResult from starting the scan itself.
     */
    public static boolean bluetoothEnableRequested;

    /**
     * One receiver per activity instance, registered in onCreate and unregistered in onDestroy.
     */
    public final LocationStateReceiver locationReceiver = new LocationStateReceiver();

    /**
     * 0 until onStart checks permissions, 1 while the runtime request made there is outstanding,
     * and 2 once the permissions were already held or a Bluetooth grant arrived while it was 1.
     */
    public int permissionFlowState;

    /**
     * Reports only the GPS provider, and any exception from the query counts as off.
     */
    public final boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean gpsEnabled = false;
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            //ignore, provider is not available
        }

        return gpsEnabled;
    }

    @TargetApi(Build.VERSION_CODES.S)
    public final boolean hasBluetoothPermissions() {
        // Below API 31 the check is skipped and true is returned. Either way, the static
        // bluetoothPermissionMissing is updated as a side effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
            bluetoothPermissionMissing = true;
            return false;
        }
        bluetoothPermissionMissing = false;
        return true;
    }

    /**
     * Check if the location, storage (below API 33) and camera permissions are granted
     *
     * @return True if granted, otherwise false
     */
    @TargetApi(23)
    public final boolean hasLocationAndStoragePermissions() {
        boolean permissionGPS = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        boolean permissionStorage = true;
        if (Build.VERSION.SDK_INT < 33) {
            permissionStorage = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }

        boolean permissionCamera = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        // Coarse location is requested but not checked here.
        return permissionGPS && permissionStorage && permissionCamera;
    }

    // checks the location settings for a high accuracy request (30 s interval, 5 s fastest interval)
    public final void checkLocationSettings() {
        // The fields are set directly. c first becomes 30000 / 6.0 = 5000 while d is false, then d
        // is set and c is fixed at 5000, so c ends at 5000 either way.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.a = 100;
        LocationRequest.b(30000L);
        locationRequest.b = 30000L;
        if (!locationRequest.d) {
            locationRequest.c = (long) (30000L / 6.0);
        }
        LocationRequest.b(5000L);
        locationRequest.d = true;
        locationRequest.c = 5000L;
        ArrayList<LocationRequest> requests = new ArrayList<LocationRequest>();
        requests.add(locationRequest);
        Context applicationContext = getApplicationContext();
        b0.c settingsClient = new m0.f_2(applicationContext);
        m0.b_2 settingsRequest = new m0.b_2(requests, true, false, null);
        c0.r apiClient = settingsClient.g;
        LocationSettingsApiCall pendingResult = new LocationSettingsApiCall(apiClient, settingsRequest);
        apiClient.a(pendingResult);
        m0.c response = new m0.c();
        d0.y_2 resultConverter = new d0.y_2(response);
        TaskCompletionSource taskSource = new TaskCompletionSource<>();
        pendingResult.a(new d0.x_2(pendingResult, taskSource, resultConverter));
        Task task = taskSource.task;
        ResultListener listener = new ResultListener();
        UiThread.MainThreadExecutor mainExecutor = UiThread.mainExecutor;
        ListenerQueue listenerQueue = task.queue;
        ExecutingListener listenerEntry = new ExecutingListener<>(mainExecutor, listener);
        // ResultListener is added under the queue's lock, which creates the deque on first use,
        // and will run on the main-thread executor. If the task is already complete the queue is
        // dispatched now; otherwise the method returns with the listener waiting.
        synchronized (listenerQueue.lock) {
            if (listenerQueue.listeners == null) {
                listenerQueue.listeners = new ArrayDeque<>();
            }
            listenerQueue.listeners.add(listenerEntry);
        }
        synchronized (task.lock) {
            if (!task.complete) {
                return;
            }
        }
        task.queue.dispatch(task);
    }

    // The meter search's location prompt: the same check as at start-up.
    public final void showLocationSettings() {
        checkLocationSettings();
    }

    /**
     * Takes the location settings check's result on the main thread. When location is off
     * (status 6, resolution required) it opens the system location settings; the answer comes to
     * onActivityResult as REQUEST_CHECK_SETTINGS.
     */
    public final class ResultListener implements Listener<m0.c> {

        /**
         * A successful result does nothing. Among failures only status 6 opens the resolution, and
         * any other status is dropped silently.
         */
        public final void onComplete(Task task) {
            try {
                task.getResult();
            } catch (TaskFailureException e) {
                if (e.getStatusCode() == 6) {
                    e.startResolutionForResult(TDLinkActivity.this, REQUEST_CHECK_SETTINGS);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final void requestRuntimePermissions() {

        //Request Runtime Permission
        int permissionCount = 0;
        // Array length and order must match the indexes read in onRequestPermissionsResult: 4
        // entries below API 33, and 3 from 33, where storage is dropped.
        if (Build.VERSION.SDK_INT < 33) {
            permissionCount = 4;
        } else {
            permissionCount = 3;
        }
        String[] permissionsKey = new String[permissionCount];

        permissionsKey[0] = Manifest.permission.ACCESS_FINE_LOCATION;
        if (Build.VERSION.SDK_INT < 33) {
            permissionsKey[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            permissionsKey[2] = Manifest.permission.CAMERA;
        } else {
            permissionsKey[1] = Manifest.permission.CAMERA;
        }
        // Fine location is only granted together with coarse; its result is not read.
        permissionsKey[permissionCount - 1] = Manifest.permission.ACCESS_COARSE_LOCATION;

        // The answers return to onRequestPermissionsResult as REQUEST_PERMISSIONS; on API 34, for
        // example, the array is fine location, camera, coarse location.
        requestPermissions(permissionsKey, REQUEST_PERMISSIONS);
    }

    /**
     * Does nothing unless the Bluetooth permissions are held (updating bluetoothPermissionMissing)
     * and the bound service has connected.
     */
    public final void startMonitorScan() {
        if (hasBluetoothPermissions()) {
            if ((serviceBound)) {
                if ((monitorService != null)) {
                    monitorService.startConnection();
                }
            }
        }

    }


    public final void startImportForCurrentMeter() {
        // Both import starters need monitorService and its meterConnection to be non-null, and
        // nothing checks that here. They differ only in the BLE_MODE and BLUETOOTH_STACK_FAIL
        // extras.
        final String meterMacAddress = monitorService.meterConnection.deviceAddress;
        Intent importIntent = new Intent(this, ImportActivity.class);
        importIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        importIntent.putExtra("METER_MAC_ADDRESS", meterMacAddress);
        importIntent.putExtra("START_IMPORT_BY_LISTEN_MODE", false);
        startActivity(importIntent);
    }

    public final void startBleImport() {
        final String meterMacAddress = monitorService.meterConnection.deviceAddress;
        Intent importIntent = new Intent(this, ImportActivity.class);
        importIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        importIntent.putExtra("METER_MAC_ADDRESS", meterMacAddress);
        importIntent.putExtra("START_IMPORT_BY_LISTEN_MODE", false);
        importIntent.putExtra("BLE_MODE", true);
        importIntent.putExtra("BLUETOOTH_STACK_FAIL", false);
        startActivity(importIntent);
    }

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a MonitorMeterConnectionService.ServiceBinder. After
            // onServiceDisconnected, serviceBound is false, so onStop then skips unbindService.
            monitorService = ((MonitorMeterConnectionService.ServiceBinder) service).getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            monitorService = null;
            serviceBound = false;
        }
    };

    /**
     * Keeps one TabInfo per tab tag. On each tab change it passes the old tab's fragment to k()
     * and puts the new tab's fragment into containerId, creating it from the class and arguments
     * registered for the chosen content tag. It also watches indicator touches so it can act on a
     * press of the tab that is already current.
     */
    public static final class TabManager implements TabHost.OnTabChangeListener, View.OnTouchListener {
        static final String TAB_HOME = "TAB_HOME";
        static final String TAB_DATA = "TAB_DATA";
        static final String TAB_ANALYSIS = "TAB_ANALYSIS";
        static final String TAB_FAQ = "TAB_FAQ";
        static final String TAB_SETTING = "TAB_SETTING";

        /**
         * Static, so the last shown tab is shared with the other screens; a new TabManager (a new
         * activity) starts with none, as its tabs' fragments are new.
         */
        public static TabInfo currentTab;

        /**
         * Keyed by tab tag; switchToTab and onTabChanged assume the tag is present.
         */
        public final HashMap<String, TabInfo> tabInfos = new HashMap<String, TabInfo>();

        /**
         * True during switchToTab, so onTabChanged runs its body even for the tab that is already
         * current.
         */
        public boolean switchingTab = false;

        public final android.support.v4.app.f_2 activity;

        public final TabHost tabHost;

        /**
         * The view that tab content fragments are placed in; the TabHost's own content is only
         * empty DummyTabContentFactory views.
         */
        public final int containerId;

        public SQLiteDatabase database;

        public RecordManager recordManager;

        public TabManager(android.support.v4.app.f_2 activity, TabHost tabHost) {
            this.activity = activity;
            this.tabHost = tabHost;
            this.containerId = R.id.realtabcontent;
            // Resets the static currentTab, so the first onTabChanged for this activity always
            // builds content.
            currentTab = null;
            this.database = DatabaseHelper.getInstance(activity).getWritableDatabase();
            boolean demoMode = i_2.booleanPreference(activity, "DEMO_MODE", Boolean.FALSE);
            recordManager = RecordManager.getInstance(database, demoMode);
            tabHost.setOnTabChangedListener(this);
        }

        /**
         * Builds the indicator from tab_indicator with the tag's text and icon, registers a
         * TabInfo and adds the tab. It must run before switchToTab or onTabChanged use that tag.
         */
        public final void addTab(TabHost tabHost, String tag, HashMap<String, String> tags, HashMap<String, Class<?>> fragments, HashMap<String, Bundle> args) {
            final TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
            final android.support.v4.app.f_2 activity = this.activity;

            View v = LayoutInflater.from(activity).inflate(R.layout.tab_indicator, null);

            int indicatorTextRes = 0;
            int indicatorImageRes = 0;

            if (TAB_HOME.equals(tag)) {
                indicatorTextRes = R.string.tab_home;
                indicatorImageRes = R.drawable.tab_home;
            } else if (TAB_DATA.equals(tag)) {
                indicatorTextRes = R.string.tab_data;
                indicatorImageRes = R.drawable.tab_data;
            } else if (TAB_ANALYSIS.equals(tag)) {
                indicatorTextRes = R.string.tab_analysis;
                indicatorImageRes = R.drawable.tab_analysis;
            } else if (TAB_FAQ.equals(tag)) {
                indicatorTextRes = R.string.tab_faq;
                indicatorImageRes = R.drawable.tab_faq;
            } else if (TAB_SETTING.equals(tag)) {
                indicatorTextRes = R.string.tab_setting;
                indicatorImageRes = R.drawable.tab_setting;
            }

            TextView title = (TextView) v.findViewById(R.id.title);
            title.setText(indicatorTextRes);
            ImageView imageView = (ImageView) v.findViewById(R.id.icon);
            imageView.setImageResource(indicatorImageRes);

            tabSpec.setIndicator(v);
            tabSpec.setContent(new DummyTabContentFactory(activity));
            final TabInfo tabInfo = new TabInfo(args, fragments, tags, tag);

            // detach fragments restored from a previous state
            for (String fragmentTag : tags.keySet()) {
                // Each content tag is looked up in turn, so tabInfo.fragment ends up holding the
                // result for the last key in HashMap order, possibly null. Only fragments whose B
                // is false are passed to k().
                tabInfo.fragment = activity.p().a(tags.get(fragmentTag));
                if (tabInfo.fragment != null && !tabInfo.fragment.B) {
                    j_2 fm = activity.p();
                    final android.support.v4.app.b_2 ft = new android.support.v4.app.b_2(fm);
                    ft.k(tabInfo.fragment);
                    ft.g();
                }
            }

            tabInfos.put(tag, tabInfo);
            tabHost.addTab(tabSpec);
            // The listener goes on the indicator just added, which is why an indicator's index
            // equals its add order in onTouch.
            tabHost.getTabWidget().getChildAt(tabHost.getTabWidget().getChildCount() - 1).setOnTouchListener(this);

        }

        public final void switchToTab(String tag, boolean recover) {
            switchingTab = true;
            // With recover, the tab's existing fragment is removed via r() and H() runs before
            // switching, so onTabChanged creates a fresh one.
            if (recover) {
                if (tabInfos.get(tag).fragment != null) {
                    android.support.v4.app.f_2 activity = this.activity;
                    j_2 fm = activity.p();
                    final android.support.v4.app.b_2 ft = new android.support.v4.app.b_2(fm);
                    ft.r(tabInfos.get(tag).fragment);
                    tabInfos.get(tag).fragment = null;
                    ft.g();

                    fm = activity.p();
                    fm.H();
                }
            }
            // TabHost does not fire the listener when the tag is already current, so onTabChanged
            // is called directly, and switchingTab keeps it from being skipped.
            if (tag.equals(tabHost.getCurrentTabTag())) {
                onTabChanged(tag);
            } else {
                tabHost.setCurrentTabByTag(tag);
            }
            switchingTab = false;
        }

        @Override
        public final void onTabChanged(String tag) {
            final TabInfo curTab = tabInfos.get(tag);

            // Selecting the current tab again through the widget is ignored, while a switchToTab
            // call always rebuilds.
            if (currentTab != curTab || switchingTab) {
                final android.support.v4.app.f_2 activity = this.activity;

                j_2 fm = activity.p();
                final android.support.v4.app.b_2 ft = new android.support.v4.app.b_2(fm);

                if (currentTab != null && currentTab.fragment != null) {
                    if (TAB_FAQ.equals(currentTab.tag)) {
                        // pop the FAQ back stack before leaving the tab
                        final j_2 faqFm = currentTab.fragment.g();
                        ArrayList<android.support.v4.app.b_2> backStack = faqFm.f;
                        int count = backStack != null ? backStack.size() : 0;
                        // Before FAQ is left, each entry in its fragment's list f is passed by id
                        // to V().
                        for (int i = 0; i < count; i++) {
                            faqFm.V(((android.support.v4.app.h_2.a_2) faqFm.f.get(i)).getId());
                        }
                    }

                    if (currentTab.tag.equals(TAB_SETTING) && tag != currentTab.tag) {

                        final SettingFragment settingFragment = (SettingFragment) activity.p().a("FRAGMENT_SETTING");
                        if (settingFragment != null) {
                            boolean importingBackHere = activity.getIntent().getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false);
                            boolean measurementBackHere = activity.getIntent().getBooleanExtra("BACK_FROM_MEASUREMENT_ACTIVITY", false);
                            boolean monitorMeterBackFromImport = activity.getIntent().getBooleanExtra("BACK_FROM_MONITORMETER", false);
                            // When Setting is left with unsaved changes, outside a return from
                            // import, measurement or the meter monitor, Setting is selected again
                            // and confirmLeave(3, tag) receives the target tag. Returning here
                            // drops ft without committing it. The same happens while
                            // navigatingAway if the save dialog exists but is not showing.
                            if (!importingBackHere && !measurementBackHere && !monitorMeterBackFromImport) {
                                if (settingFragment.hasUnsavedChanges()) {
                                    if (!settingFragment.navigatingAway) {
                                        tabHost.setCurrentTabByTag(TAB_SETTING);
                                        settingFragment.confirmLeave(3, tag);
                                        return;
                                    } else {
                                        Dialog dialog = settingFragment.saveDialog;
                                        if (dialog != null && !dialog.isShowing()) {
                                            tabHost.setCurrentTabByTag(TAB_SETTING);
                                            settingFragment.confirmLeave(3, tag);
                                            return;
                                        }
                                    }
                                }
                            }
                            ft.k(currentTab.fragment);
                        }
                    }

                    // Data and Analysis keep their fragment only when the new tag is the same;
                    // every other tab's fragment is passed to k().
                    if (currentTab.tag.equals(TAB_DATA) || currentTab.tag.equals(TAB_ANALYSIS)) {
                        if (tag != currentTab.tag) {
                            ft.k(currentTab.fragment);
                        }
                    } else {
                        ft.k(currentTab.fragment);
                    }
                }

                // rotationEnabled starts false on every switch, and only Data with records and
                // Analysis turn it on.
                TDLinkActivity.rotationEnabled = false;
                String containerTag = "";
                if (TAB_HOME.equals(tag)) {
                    String activityTag;
                    int importingBleLastState = activity.getIntent().getIntExtra("IMPORT_LAST_STATE", 0);

                    // Home content: a connected meter with a supported name gives FRAGMENT_HOME,
                    // and any other connected meter gives FRAGMENT_HOME_NO_CONNECT. When not
                    // connected, a finished or empty import asks the meter's model through
                    // ValueFormatter.createMeterCommand. Label 3140 gives FRAGMENT_HOME; no label,
                    // another label or an exception gives FRAGMENT_HOME_NO_CONNECT.
                    if (((TDLinkActivity) activity).monitorService != null
                            && ((TDLinkActivity) activity).monitorService.meterConnection != null && ((TDLinkActivity) activity).monitorService.meterConnection.isConnected()) {
                        String meterModel = ((TDLinkActivity) activity).monitorService.meterConnection.deviceName;
                        if (TDLinkActivity.isSupportedMeterName(meterModel)) {
                            activityTag = "FRAGMENT_HOME";
                        } else {
                            activityTag = "FRAGMENT_HOME_NO_CONNECT";
                        }

                        if (ImportMeterRecordService.lastState == NotificationHandler.FINISH_IMPORT || ImportMeterRecordService.lastState == NotificationHandler.TURN_OFF_METER) {
                            ImportMeterRecordService.lastState = 0;
                        }

                    } else if (importingBleLastState == NotificationHandler.FINISH_IMPORT || importingBleLastState == NotificationHandler.NO_RECORD_TO_IMPORT) {

                        // IMPORT_LAST_STATE is cleared, so this model query happens once per
                        // import result.
                        activity.getIntent().putExtra("IMPORT_LAST_STATE", 0);
                        if ((((TDLinkActivity) activity).monitorService != null) &&
                                (((TDLinkActivity) activity).monitorService.meterConnection != null)) {

                            MeterCommand meterCommand = null;
                            try {
                                meterCommand = ValueFormatter.createMeterCommand(((TDLinkActivity) activity).monitorService.meterConnection);
                            } catch (Exception e) {
                            }

                            if (meterCommand != null) {
                                LabeledSeries meterSeries = meterCommand.readModel();
                                String meterType = meterSeries != null ? meterSeries.label : "";
                                if (meterType.equals("3140")) {
                                    activityTag = "FRAGMENT_HOME";
                                } else {
                                    activityTag = "FRAGMENT_HOME_NO_CONNECT";
                                }
                            } else {
                                activityTag = "FRAGMENT_HOME_NO_CONNECT";
                            }
                        } else {
                            activityTag = "FRAGMENT_HOME_NO_CONNECT";
                        }

                    } else {
                        activityTag = "FRAGMENT_HOME_NO_CONNECT";
                    }

                    containerTag = activityTag;
                    // A kept fragment of the wrong type is removed via r(), so the block below
                    // creates the right one.
                    if (curTab != null) {
                        if (curTab.fragment != null) {
                            if (activityTag.equals("FRAGMENT_HOME") && curTab.fragment instanceof NoDataFragment) {
                                ft.r(curTab.fragment);
                                curTab.fragment = null;
                            } else if (activityTag.equals("FRAGMENT_HOME_NO_CONNECT") && curTab.fragment instanceof HomeFragment) {
                                ft.r(curTab.fragment);
                                curTab.fragment = null;
                            }
                        }
                    }
                } else if (TAB_DATA.equals(tag)) {
                    final boolean isInDemoMode = i_2.booleanPreference(activity, "DEMO_MODE", Boolean.FALSE);
                    // Example: 5 records give FRAGMENT_RECORD_STACK and sensor rotation, and 0
                    // records give FRAGMENT_NO_DATA and portrait.
                    int dataRecordsCount = recordManager.countRecords(isInDemoMode);
                    if (dataRecordsCount > 0) {
                        containerTag = "FRAGMENT_RECORD_STACK";
                    } else {
                        containerTag = "FRAGMENT_NO_DATA";
                    }

                    if (curTab != null) {
                        // With records, any existing fragment is removed, whether NoDataFragment
                        // or RecordPagerFragment, so the pager is rebuilt on every switch. With
                        // none, only a leftover pager is removed and a NoDataFragment is kept.
                        if (dataRecordsCount > 0) {
                            if (curTab.fragment != null && curTab.fragment instanceof NoDataFragment) {
                                ft.r(curTab.fragment);
                                curTab.fragment = null;
                            } else if (curTab.fragment != null && curTab.fragment instanceof RecordPagerFragment &&
                                    (TabManager.TAB_DATA.equals(tag))) {
                                ft.r(curTab.fragment);
                                curTab.fragment = null;
                            }
                        }

                        if (curTab.fragment != null && dataRecordsCount == 0 && curTab.fragment instanceof RecordPagerFragment) {
                            ft.r(curTab.fragment);
                            curTab.fragment = null;
                        }

                    }
                    if (containerTag.equals("FRAGMENT_RECORD_STACK")) {
                        TDLinkActivity.rotationEnabled = true;
                    }
                } else if (TAB_ANALYSIS.equals(tag)) {

                    // Analysis content is always removed and rebuilt, while FAQ and Setting reuse
                    // the fragment they already hold.
                    if (curTab != null) {
                        if (curTab.fragment != null) {
                            ft.r(curTab.fragment);
                            curTab.fragment = null;
                        }
                    }

                    TDLinkActivity.rotationEnabled = true;
                    TDLinkActivity.rotationEnabled = true;
                    containerTag = "FRAGMENT_ANALYSIS_STACK";

                } else if (TAB_FAQ.equals(tag)) {
                    containerTag = "FRAGMENT_FAQ_STACK";

                } else if (TAB_SETTING.equals(tag)) {
                    containerTag = "FRAGMENT_SETTING";

                }

                // curTab must be non-null here, so tag has to be one of the five registered tabs.
                // A missing fragment is created from the class and arguments stored under
                // containerTag and put into containerId with that tag; an existing one is wrapped
                // with 7 and passed to e().
                if (curTab.fragment == null) {
                    curTab.fragment = android.support.v4.app.e_2.j(activity, curTab.classes.get(containerTag).getName(), curTab.args.get(containerTag));
                    ft.l(containerId, curTab.fragment, curTab.tags.get(containerTag));
                } else {
                    ft.e(new android.support.v4.app.b_2.a_2(7, curTab.fragment));
                }

                // currentTab is updated before the commit, and the Setting check above reads it on
                // the next change.
                currentTab = curTab;
                ft.g = 4099;
                ft.h();

                // Exceptions from H() are ignored, so the orientation below is still applied. A
                // switch made from a fragment's onStart (NoDataFragment) throws here, as the
                // manager is busy; its committed transaction runs once the manager is done.
                try {
                    fm = activity.p();
                    fm.H();
                } catch (Exception ignored) {
                }

                activity.setRequestedOrientation(TDLinkActivity.rotationEnabled ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            }

        }


        @Override
        public final boolean onTouch(View view, MotionEvent motionEvent) {
            // Only ACTION_DOWN is handled, and false is always returned, so the TabHost still
            // processes the touch and switches tabs as usual.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                int index = tabHost.getTabWidget().indexOfChild(view);
                // Indices follow addTab order, and any index of 4 or more is treated as Setting.
                if (dataOrAnalysisTabTouched == false) {
                    if ((index == 1) || (index == 2)) {
                        dataOrAnalysisTabTouched = true;
                    }
                }
                String tabTag;
                switch (index) {
                    case 0:
                        tabTag = TAB_HOME;
                        break;
                    case 1:
                        tabTag = TAB_DATA;
                        break;
                    case 2:
                        tabTag = TAB_ANALYSIS;
                        break;
                    case 3:
                        tabTag = TAB_FAQ;
                        break;
                    default:
                        tabTag = TAB_SETTING;
                        break;
                }

                final TabInfo curTab = tabInfos.get(tabTag);
                // A press on the Data or Analysis tab while it is current removes the
                // FRAGMENT_RECORD_SYMBOL or FRAGMENT_ANALYSIS_SYMBOL fragment via r() and commits
                // with h(). Other tabs, or a missing fragment, lead to nothing.
                if (currentTab == curTab) {
                    android.support.v4.app.e_2 fragment;
                    if (tabTag.equals(TabManager.TAB_DATA)) {
                        fragment = activity.p().a("FRAGMENT_RECORD_SYMBOL");
                        if (fragment == null) {
                            return false;
                        }
                    } else if (tabTag.equals(TabManager.TAB_ANALYSIS)) {
                        fragment = activity.p().a("FRAGMENT_ANALYSIS_SYMBOL");
                        if (fragment == null) {
                            return false;
                        }
                    } else {
                        tabTag.equals(TabManager.TAB_SETTING);
                        return false;
                    }
                    final j_2 fm = activity.p();
                    final android.support.v4.app.b_2 ft1 = new android.support.v4.app.b_2(fm);
                    ft1.r(fragment);
                    ft1.h();
                }
            }

            return false;
        }

        /**
         * fragment is the content currently held for the tab, or null until onTabChanged creates
         * one. The three maps are keyed by content tag and read there to build it.
         */
        public static final class TabInfo {

            public android.support.v4.app.e_2 fragment;
            public final Map<String, Bundle> args;
            public final Map<String, Class<?>> classes;
            public final Map<String, String> tags;
            public final String tag;

            public TabInfo(HashMap<String, Bundle> args, HashMap<String, Class<?>> fragments, HashMap<String, String> tags, String tag) {
                this.args = args;
                this.classes = fragments;
                this.tags = tags;
                this.tag = tag;
            }
        }

        /**
         * Supplies zero-size placeholder views to the TabHost, since real tab content is the
         * fragment placed into containerId.
         */
        public static final class DummyTabContentFactory implements TabHost.TabContentFactory {

            public final Context context;

            public DummyTabContentFactory(android.support.v4.app.f_2 activity) {
                context = activity;
            }

            @Override
            public final View createTabContent(String tag) {
                View v = new View(context);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

    }

    /**
     * Shown from onCreate under FRAGMENT_ALERT_DIALOG when the Bluetooth adapter cannot be
     * obtained, and dismissed by that tag in onStop. Its single OK button has no listener.
     */
    public static final class UnsupportedImportDialog extends android.support.v4.app.d_2 {

        @Override
        public final Dialog U(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(c(), com.velveria.tdlink.bp.R.style.AppThemeSystem);
            builder.setTitle(com.velveria.tdlink.bp.R.string.common_confirm)
                    .setMessage(com.velveria.tdlink.bp.R.string.import_mobile_not_suport)
                    .setPositiveButton(com.velveria.tdlink.bp.R.string.common_ok, null);
            return builder.create();
        }
    }

    /**
     * Polls the adapter once a second on its own thread and hands all UI work to mainHandler. It
     * sends message 0 while Bluetooth is off and a prompt is allowed, and message 1 on the first
     * poll that finds it on again. The loop ends when the activity is no longer resumed, Bluetooth
     * setup failed, or the Bluetooth permissions are missing.
     */
    public final class BluetoothWatchThread extends Thread {

        @Override
        public final void run() {
            try {
                while (isResumed && bluetoothReady && hasBluetoothPermissions()) {
                    if (!bluetoothAdapter.isEnabled()) {
                        // A prompt is allowed while resumeFlag or bluetoothEnableRequested is set
                        // and no prompt is pending; bluetoothWasOff is set either way.
                        if ((resumeFlag || bluetoothEnableRequested) && !enableRequestPending) {
                            mainHandler.sendEmptyMessage(0);
                        }
                        bluetoothWasOff = true;
                    } else if (bluetoothWasOff) {
                        bluetoothWasOff = false;
                        mainHandler.sendEmptyMessage(1);
                    }
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                Log.d(TAG, "EnabledBluetoothThread sleep fail");
            }
        }

    }

    /**
     * Created in onCreate with the default constructor, so it handles messages on the main thread.
     */
    public static final class MainHandler extends Handler {

        /**
         * Holds the activity only weakly, so a queued message does not keep a destroyed activity
         * reachable; messages that arrive after it is collected are dropped.
         */
        public final WeakReference<TDLinkActivity> activityRef;

        public MainHandler(TDLinkActivity activity) {
            activityRef = new WeakReference<TDLinkActivity>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {
            TDLinkActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 0: {
                        // Several message 0s can be queued before the first sets
                        // enableRequestPending, so the flag is checked again here to open a single
                        // prompt. The answer returns to onActivityResult as REQUEST_ENABLE_BT.
                        if (activity.enableRequestPending) {
                            break;
                        }
                        final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        activity.startActivityForResult(intent, REQUEST_ENABLE_BT);
                        activity.enableRequestPending = true;
                    }
                    break;
                    case 1: {
                        // Message 1 restarts the scan only while the activity is resumed.
                        if (isResumed) {
                            activity.startMonitorScan();
                        }
                    }
                    break;
                }
            }
        }

    }
}
