/*
 * Not final, so more specific failures such as CommandLengthException extend it.
 */
package app.exception;

/**
 * Unchecked, so callers need not declare it: a reply of the wrong length, or one the protocol
 * refuses.
 */
public class MeterException extends RuntimeException {
    public MeterException(String message) {
        super(message);
    }
}
