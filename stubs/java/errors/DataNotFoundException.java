// Stands in for ZXing's NotFoundException as the app/data2 decoders throw it: the bits do not
// hold what the decoder looks for. One class for errors.DataNotFoundException and
// app.barcode.DecodeFailedException.
package errors;

public final class DataNotFoundException extends Exception {

    public static final DataNotFoundException INSTANCE = new DataNotFoundException();

    private DataNotFoundException() {
    }
}
