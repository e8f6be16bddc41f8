/*
 * init builds the callback that routes each result to the listener, and setScanning starts or
 * stops a scan with that same callback object. init must run first so setScanning has a callback
 * to pass.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import app.scan.DeviceScanListener;

/**
 * LE scan on the platform scanner. Each result goes to the listener, as lost when the platform
 * reports a match lost, else as found.
 */
public final class BleScanner {
    public final BluetoothAdapter adapter;
    public final DeviceScanListener listener;
    /**
     * stopScan finds the scan by this object, so calling init again while scanning replaces it and
     * leaves the running scan with no handle to stop it.
     */
    public ScanCallback callback;

    public BleScanner(BluetoothAdapter adapter, DeviceScanListener listener) {
        this.adapter = adapter;
        this.listener = listener;
    }

    public final void init() {
        callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Every other callback type, such as all matches or first match, is reported as
                // found.
                if (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
                    listener.onDeviceLost(result.getDevice());
                } else {
                    listener.onDeviceFound(result.getDevice());
                }
            }
        };
    }

    /**
     * Does nothing while the adapter is off, as it then has no LE scanner.
     */
    public final void setScanning(boolean enable) {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        if (enable) {
            scanner.startScan(callback);
        } else {
            scanner.stopScan(callback);
        }
    }
}
