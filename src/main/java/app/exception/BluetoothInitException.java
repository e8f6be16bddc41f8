/*
 * Thrown by ValueFormatter.getBluetoothAdapter when the default adapter is null; it carries no
 * message.
 */
package app.exception;

/**
 * Unchecked, so callers need not declare it: the device has no Bluetooth adapter.
 */
public final class BluetoothInitException extends RuntimeException {
    public BluetoothInitException() {
        super();
    }
}
