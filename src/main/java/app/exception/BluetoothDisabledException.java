/*
 * Unchecked exception raised with a fixed message when Bluetooth is off.
 */
package app.exception;

public final class BluetoothDisabledException extends RuntimeException {
    public BluetoothDisabledException() {
        super("Bluetooth was not enalbed.");
    }
}
