/*
 * Checks that a first launch opens the settings tab with the help dialog showing, and that closing
 * the dialog starts the meter search, which then finds one waiting Bluetooth LE device. setUp
 * grants the scan, connect and fine-location permissions and switches on the adapter and both
 * location providers before each test. The test queues a scan result, launches the app, idles the
 * main looper, asserts the starting state, taps the overlay and asserts the search result.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import app.meter.MeterSettingsFragment;

import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.TDLinkActivity;

import host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J27: on a first run the help overlay opens over the meter screen; closing it starts the meter search. */
@RunWith(RobolectricTestRunner.class)
public class HelpOverlayTest {

    @Before
    public void setUp() {
        // Called before anything is read from the application, so that the launch below begins in
        // the new process state AppHost sets up.
        AppHost.newProcess();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        // The adapter and both providers are switched on so that the only thing this test varies
        // is the help overlay.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @Test
    public void closingTheHelpStartsTheMeterSearch() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice nearby = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(nearby).setName("Velveria BP");
        // The queued result, with signal strength -50 and timestamp 0, is what the scanner reports
        // once the search runs. The last assertions expect exactly this one named device.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(nearby, null, -50, 0L));

        TDLinkActivity activity = AppHost.<TDLinkActivity>launch().get();
        // Runs the posted launch work so that the first-run dialog is already showing when it is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TAB_SETTING", activity.tabHost.getCurrentTabTag());
        HelpDialogFragment help = (HelpDialogFragment) activity.p().a("FRAGMENT_HELP_DIALOG");
        assertTrue(help.getDialog().isShowing());
        MeterSettingsFragment meter = (MeterSettingsFragment) activity.p().a("FRAGMENT_SETTING_METER");
        // Tag "0" while the help is open and "1" after it closes is how this test tells that the
        // search has not started and then has started.
        assertEquals("0", meter.searchButton.getTag().toString());

        // A tap anywhere on the overlay closes it.
        help.getView().findViewById(R.id.help_root).performClick();
        // Idles the main looper so that the dismissal and the search start it triggers have both
        // run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.p().a("FRAGMENT_HELP_DIALOG"));
        // State 3 is the same value the other tests set to mark the help as already seen.
        assertEquals(3, SettingFragment.helpDialogState);
        assertEquals("1", meter.searchButton.getTag().toString());
        assertEquals(1, meter.foundDevices.size());
        assertEquals("Velveria BP", ((BluetoothDevice) meter.foundDevices.get(0)).getName());
    }
}
