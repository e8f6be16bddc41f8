/*
 * Unchecked exception with a fixed message for a missing meter choice.
 */
package app.exception;

public final class MeterSelectionException extends RuntimeException {
    public MeterSelectionException() {
        super("need select one meter to import in setting function.");
    }
}
