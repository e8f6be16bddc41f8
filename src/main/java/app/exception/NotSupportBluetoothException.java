/*
 * A marker with no message; it and BluetoothInitException are separate types and are caught
 * separately.
 */
package app.exception;

/**
 * Unchecked, so callers need not declare it: the device has no Bluetooth.
 */
public final class NotSupportBluetoothException extends RuntimeException {
    public NotSupportBluetoothException() {
        super();
    }
}
