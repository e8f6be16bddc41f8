/*
 * Extends MeterException, so a catch of MeterException also takes it; only the message string is
 * kept.
 */
package app.exception;

/**
 * A reply of the wrong length, as MeterLink.read() reports it: the failure BluetoothConnection
 * reports as MeterException. Not a timeout, so the two are caught apart.
 */
public final class CommandLengthException extends MeterException {
    public CommandLengthException(String message) {
        super(message);
    }
}
