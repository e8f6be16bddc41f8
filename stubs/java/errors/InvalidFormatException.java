// Stands in for ZXing's FormatException: the bits break the symbol's encoding rules. One class
// for errors.InvalidFormatException and app.barcode.InvalidFormatException.
package errors;

public final class InvalidFormatException extends Exception {

    private static final InvalidFormatException INSTANCE = new InvalidFormatException();

    private InvalidFormatException() {
    }

    public static InvalidFormatException getInstance() {
        return INSTANCE;
    }
}
