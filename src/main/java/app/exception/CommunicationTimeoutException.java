/*
 * Has no message, so it is caught by type; it is not a MeterException.
 */
package app.exception;

/**
 * Unchecked, so callers need not declare it: no reply came within the link's timeout.
 */
public final class CommunicationTimeoutException extends RuntimeException {
    public CommunicationTimeoutException() {
        super();
    }
}
