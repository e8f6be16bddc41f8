package app.exception;

/**
 * The code is always 2002. The message field stays empty, while getMessage() returns the
 * constructor argument.
 */
public final class ApiException extends RuntimeException {
    public final int code = 2002;
    public final String message = "";

    public ApiException(String message) {
        super(message);
    }

}
