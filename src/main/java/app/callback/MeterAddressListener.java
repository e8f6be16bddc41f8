/*
 * Single-method callback through which the paired-meter list reports the user's pick.
 */
package app.callback;

/**
 * Host of the paired-meter list: takes the Bluetooth address of the meter the user picked.
 */
public interface MeterAddressListener {
    void onMeterAddressSelected(String macAddress);
}
