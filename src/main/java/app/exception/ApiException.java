package app.exception;

/**
 * code carries the HTTP status and message the API result code ("2002": gateway or device not
 * mapped), while getMessage() returns the text.
 */
public final class ApiException extends RuntimeException {
    public final int code;
    public final String message;

    public ApiException(int code, String message, String text) {
        super(text);
        this.code = code;
        this.message = message;
    }

}
