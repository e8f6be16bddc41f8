/*
 * Unchecked exception that carries either a fixed message or a wrapped cause; Task.getResult uses
 * it for failures that are not TaskFailureException.
 */
package app.tasks;

@SuppressWarnings({"unused", "WeakerAccess", "ResultOfMethodCallIgnored"})
public final class MeterUnsupportedException extends RuntimeException {

    public MeterUnsupportedException() {
        super("Meter is not support the function");
    }

    public MeterUnsupportedException(Exception exception) {
        super(exception);
    }
}
