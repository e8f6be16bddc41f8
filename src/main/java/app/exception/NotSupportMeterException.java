/*
 * Carries no message, so the catching code decides what to tell the user.
 */
package app.exception;

/**
 * Unchecked, so callers need not declare it: the meter's model could not be identified.
 */
public final class NotSupportMeterException extends RuntimeException {
    public NotSupportMeterException() {
        super();
    }
}
