// Stands in for ZXing's Binarizer as the source of a RecordManager of kind 1 (BinaryBitmap); not
// the UI's FaqDialogFragment. Its subclasses build the matrix.
package matrix;

import detect.MatrixSource;

public abstract class FaqDialogFragment implements MatrixSource {
}
