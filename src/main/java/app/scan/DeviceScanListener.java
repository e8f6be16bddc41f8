/*
 * A callback interface with one method per scan event, each given the BluetoothDevice concerned.
 */
package app.scan;

import android.bluetooth.BluetoothDevice;

/**
 * Results of a BleScanner run: a device seen, or one no longer seen.
 */
public interface DeviceScanListener {
    void onDeviceFound(BluetoothDevice device);

    void onDeviceLost(BluetoothDevice device);
}
