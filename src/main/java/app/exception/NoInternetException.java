/*
 * Unchecked exception with a fixed message for missing connectivity.
 */
package app.exception;

public final class NoInternetException extends RuntimeException {
    public NoInternetException() {
        super("No Internet Exception");
    }
}
