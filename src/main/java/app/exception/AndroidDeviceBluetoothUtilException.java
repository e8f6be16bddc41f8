/*
 * Carries no message or cause, so the type itself is the whole signal to catch on.
 */
package app.exception;

/**
 * Unchecked, so callers need not declare it: the meter is not paired with this device.
 */
public final class AndroidDeviceBluetoothUtilException extends RuntimeException {
    public AndroidDeviceBluetoothUtilException() {
        super();
    }
}
