/*
 * A marker type with no message, unrelated to MeterException, so it needs its own catch.
 */
package app.exception;

/**
 * Unchecked, so callers need not declare it: every attempt of a command went unanswered.
 */
public final class ExceedRetryTimesException extends RuntimeException {
    public ExceedRetryTimesException() {
        super();
    }
}
