/*
 * Single-method callback, so a lambda can serve as the search dialog's result handler.
 */
package app.callback;

import android.bluetooth.BluetoothDevice;

/**
 * Owner of the meter search dialog: takes the device the user chose, or null when the search
 * ended without a choice.
 */
public interface ResultListener {
    void onSelectDevice(BluetoothDevice device);
}
