/*
 * Exercises the paired-meter settings screen under Robolectric: scanning addresses from QR codes,
 * the Bluetooth LE search, renaming with the save prompt on leaving, and saving the slot list.
 * Every test starts a fresh host process with the scan, connect, location and camera permissions
 * granted, the adapter enabled and both location providers on. openMeterSettings launches the main
 * activity, opens the Setting tab and asks the setting fragment for its meter screen. The tests
 * then drive buttons and dialogs and read pairedNames, pairedAddresses and pairedCount, or the
 * stored preferences. Each slot is a numbered pair of name and address keys, which storeSlot
 * writes before launch.
 */
package app.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import app.ui.HelpDialogFragment;
import app.ui.SettingFragment;
import app.util.PreferenceStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velveria.tdlink.bp.TDLinkActivity;
import com.velveria.tdlink.bp.widget.edittext.AEditText;

import host.BpMeter;
import host.QrScanner;

import java.time.Duration;

import host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J10/J11: the meter settings list, the BLE meter search, saving the list, and QR pairing. */
@RunWith(RobolectricTestRunner.class)
public class MeterSettingsTest {
    private Context context;
    /**
     * Both this field and setting are filled by openMeterSettings, so a test must call it before
     * reading them.
     */
    private TDLinkActivity activity;
    private SettingFragment setting;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppHost.newProcess();
        // Granted on the application before launch, so each test starts with these permissions
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // The adapter and both providers are switched on here. The QR test later asserts the
        // adapter is still enabled after a cancelled scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the app, taps the Setting tab and opens the paired-meter screen. */
    private MeterSettingsFragment openMeterSettings() {
        activity = AppHost.<TDLinkActivity>launch().get();
        activity.tabHost.getTabWidget().getChildAt(4).performClick();
        // The first idle runs the tab's fragment transaction so the setting fragment can be found
        // by its tag. The second does the same for the meter screen.
        idle();
        setting = (SettingFragment) activity.p().a("FRAGMENT_SETTING");
        setting.showMeterFragment();
        idle();
        // Returns the fragment the setting screen holds once showMeterFragment has run.
        return setting.meterDialogFragment;
    }

    private static void storeSlot(Context context, int slot, String name, String address) {
        // Written before launch, so the screen lists these slots when it opens. The slot number is
        // appended to each key.
        PreferenceStore.putPreference(context, "BLE_PAIRED_METER_NAME_" + slot, name);
        PreferenceStore.putPreference(context, "BLE_PAIRED_METER_ADDR_" + slot, address);
    }

    private static Bitmap qr(String text) throws Exception {
        // QRCodeWriter scales the code, quiet zone included, to the requested 200 by 200, so the
        // matrix fits the bitmap loops. Set bits become opaque black and the rest opaque white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap image = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                image.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        return image;
    }

    /** Taps the scan button and lets the stand-in scanner answer with the image. */
    private void scan(MeterSettingsFragment meter, Bitmap image) {
        meter.barcodeButton.performClick();
        // Hands the image to the activity as the scan result. A null image is used below to stand
        // for a cancelled scan.
        QrScanner.answer(activity, image);
        // Advances the paused main looper by half a second, running whatever the scan result
        // posted within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void scannedMacIsAddedOnceWithColons() throws Exception {
        MeterSettingsFragment meter = openMeterSettings();

        scan(meter, qr("001122AABBCC"));
        // Twelve hex characters get a colon after every two, so 001122AABBCC is stored as
        // 00:11:22:AA:BB:CC. The name slot also holds the address.
        assertEquals("00:11:22:AA:BB:CC", meter.pairedAddresses.get("BLE_PAIRED_METER_ADDR_0"));
        assertEquals("00:11:22:AA:BB:CC", meter.pairedNames.get("BLE_PAIRED_METER_NAME_0"));
        assertEquals(1, meter.pairedCount);

        // the same meter again, a code of the wrong length, the scanner's "back" answer, a cancel
        scan(meter, qr("001122AABBCC"));
        scan(meter, qr("001122AABB"));
        scan(meter, qr("back001122AA"));
        scan(meter, null);
        // None of the four later scans adds a row: the duplicate, the ten-character code, the
        // back-prefixed text and the cancel all leave one entry.
        assertEquals(1, meter.pairedCount);
        // An unused slot reads as an empty string, not null.
        assertEquals("", meter.pairedAddresses.get("BLE_PAIRED_METER_ADDR_1"));
        // a cancelled scan is not taken for a refused Bluetooth request
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The meter screen is still the fragment under its tag, so the cancel did not close it.
        assertEquals(meter, activity.p().a("FRAGMENT_SETTING_METER"));
    }

    @Test
    public void searchKeepsOnlyTheAppsMetersAndAddsTheChosenOne() {
        // the stand-in meter advertises among other devices nearby
        BpMeter standIn = new BpMeter("00:11:22:33:44:55", "VELVERIA TD3140");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Each ScanResult carries no scan record, an RSSI of -50 and a timestamp of 0. The
        // BpMeter's device is added first and is expected first.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(standIn.device, null, -50, 0L));
        String[] names = {"Velveria BP", "BP TD3140", "FORA D40", "Velveria Diamond", "TEST-3140", "TNG 3140", "Headset"};
        for (int i = 0; i < names.length; i++) {
            // Addresses end in 00 to 06. i stays below 10, so the single appended digit keeps each
            // address well formed.
            BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:0" + i);
            shadowOf(device).setName(names[i]);
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0L));
        }

        try {
            MeterSettingsFragment meter = openMeterSettings();
            meter.searchButton.performClick();
            idle();
            // The tag reads 1 while a search runs and 0 once it has ended, as the later assertion
            // shows.
            assertEquals("1", meter.searchButton.getTag().toString());
            // Of the eight advertisers only three are kept: the BpMeter's device and the first two
            // names, in the order they were added.
            assertEquals(3, meter.foundDevices.size());
            assertEquals(standIn.device, meter.foundDevices.get(0));
            assertEquals("Velveria BP", ((BluetoothDevice) meter.foundDevices.get(1)).getName());
            assertEquals("BP TD3140", ((BluetoothDevice) meter.foundDevices.get(2)).getName());
            assertEquals(3, meter.searchDialog.adapter.getCount());

            // choosing the stand-in meter's row fills the first slot and ends the search
            View row = meter.searchDialog.adapter.getView(0, null, meter.searchDialog.listView);
            // Clicking btn_del on row 0 is what picks the BpMeter's device here.
            row.findViewById(com.velveria.tdlink.bp.R.id.btn_del).performClick();
            idle();
            assertEquals("VELVERIA TD3140", meter.pairedNames.get("BLE_PAIRED_METER_NAME_0"));
            assertEquals("00:11:22:33:44:55", meter.pairedAddresses.get("BLE_PAIRED_METER_ADDR_0"));
            assertEquals(1, meter.pairedCount);
            assertEquals("0", meter.searchButton.getTag().toString());
        } finally {
            // The finally block closes the meter even when an assertion fails.
            standIn.close();
        }
    }

    /** Edits a row's name as a user does: tap the field, type, close the keyboard with Back. */
    private static void rename(MeterSettingsFragment meter, int row, String text) {
        // Reads the row's ViewHolder from the child's tag, so the list must already be laid out
        // with that child.
        AEditText name = ((MeterSettingsFragment.ViewHolder) meter.listView.getChildAt(row).getTag()).nameEdit;
        name.performClick();
        name.setText(text);
        // Back sent as a pre-IME key-up mimics closing the keyboard, which is when the edit is
        // taken.
        name.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void aRenameIsKeptOnCancelAndDroppedWhenLeavingWithoutSaving() {
        storeSlot(context, 0, "Bedroom", "00:11:22:33:44:01");
        storeSlot(context, 1, "Office", "00:11:22:33:44:02");
        MeterSettingsFragment meter = openMeterSettings();
        // Both stored slots show as laid-out children, which rename relies on.
        assertEquals(2, meter.listView.getChildCount());

        rename(meter, 0, "Living room");
        // an emptied name is refused: the field gets its name back
        rename(meter, 1, "");
        // The emptied row shows its old name again. Meanwhile row 0's rename so far lives only in
        // pairedNames.
        assertEquals("Office", ((MeterSettingsFragment.ViewHolder) meter.listView.getChildAt(1).getTag()).nameEdit.getText().toString());
        assertEquals("Living room", meter.pairedNames.get("BLE_PAIRED_METER_NAME_0"));

        // Back asks whether to save; Cancel stays on the screen with the edit
        meter.backButton.performClick();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button is Cancel: the screen stays open and the unsaved rename is kept in
        // memory.
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(meter, activity.p().a("FRAGMENT_SETTING_METER"));
        assertEquals("Living room", meter.pairedNames.get("BLE_PAIRED_METER_NAME_0"));

        // the Back key asks again; No leaves and the stored names stay as they were
        meter.b0.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back sent to b0 as a down and then an up brings up a new prompt, confirmed by it not
        // being the first dialog.
        meter.b0.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNotEquals(first, ShadowAlertDialog.getLatestAlertDialog());
        // The neutral button is No: the screen closes and the preference still holds the old name.
        // The default x would show if the key were missing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertNull(activity.p().a("FRAGMENT_SETTING_METER"));
        assertEquals("Bedroom", PreferenceStore.getPreference(context, "BLE_PAIRED_METER_NAME_0", "x"));

        // opened again it lists the stored names, and Back without a change leaves at once
        setting.showMeterFragment();
        idle();
        // Reopening builds a new fragment from the stored preferences, so the discarded rename is
        // gone.
        meter = setting.meterDialogFragment;
        assertEquals("Bedroom", meter.pairedNames.get("BLE_PAIRED_METER_NAME_0"));
        // its help button lays the help overlay over the list
        meter.helpButton.performClick();
        idle();
        // The help dialog fragment is found by its tag, and its dialog must be showing.
        assertTrue(((HelpDialogFragment) activity.p().a("FRAGMENT_HELP_DIALOG")).getDialog().isShowing());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        meter.backButton.performClick();
        idle();
        // No new alert appears, since the latest dialog is still the one captured before Back.
        // With nothing changed, the screen closes at once.
        assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(activity.p().a("FRAGMENT_SETTING_METER"));
    }

    @Test
    public void savingWritesTheSetSlotsAndClearsTheOthers() {
        storeSlot(context, 0, "Bedroom", "00:11:22:33:44:01");
        storeSlot(context, 1, "Office", "00:11:22:33:44:02");
        storeSlot(context, 2, "Kitchen", "00:11:22:33:44:03");
        MeterSettingsFragment meter = openMeterSettings();
        // Three stored slots load as three rows. The row view below is built fresh from the
        // adapter, not taken from the list, before its delete button is clicked.
        assertEquals(3, meter.pairedCount);

        // delete the second row, go back and answer Yes to saving
        View row = meter.meterAdapter.getView(1, null, meter.listView);
        ((MeterSettingsFragment.ViewHolder) row.getTag()).deleteButton.performClick();
        meter.backButton.performClick();
        // The positive button is Yes, which saves the list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Bedroom", PreferenceStore.getPreference(context, "BLE_PAIRED_METER_NAME_0", "x"));
        // Saving packs the kept rows into the lowest slots, so Kitchen moves from slot 2 to slot 1
        // together with its address.
        assertEquals("Kitchen", PreferenceStore.getPreference(context, "BLE_PAIRED_METER_NAME_1", "x"));
        assertEquals("00:11:22:33:44:03", PreferenceStore.getPreference(context, "BLE_PAIRED_METER_ADDR_1", "x"));
        for (int i = 2; i < 10; i++) {
            // Slots 2 to 9 read as empty strings rather than the default x, so they were written
            // empty rather than removed.
            assertEquals("", PreferenceStore.getPreference(context, "BLE_PAIRED_METER_NAME_" + i, "x"));
            assertEquals("", PreferenceStore.getPreference(context, "BLE_PAIRED_METER_ADDR_" + i, "x"));
        }
        assertNull(activity.p().a("FRAGMENT_SETTING_METER"));
    }
}
