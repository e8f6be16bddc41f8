package app.exception;

/**
 * code carries the HTTP status and resultCode the API result code ("2002": gateway or device not
 * mapped), while getMessage() returns the text.
 */
public final class ApiException extends RuntimeException {
    public final int code;
    public final String resultCode;

    public ApiException(int code, String resultCode, String text) {
        super(text);
        this.code = code;
        this.resultCode = resultCode;
    }

}
