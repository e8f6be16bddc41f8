// Stands in for ZXing's NotFoundException as the QR detector code in RecordManager throws it: no
// pattern where one was looked for.
package detect;

public final class DetectionException extends Exception {

    public static final DetectionException NOT_FOUND = new DetectionException();

    private DetectionException() {
    }
}
