// Stands in for ZXing's AlignmentPattern: the centre of a QR code alignment pattern and the module
// size measured there.
package alignment;

import com.google.zxing.ResultPoint;

public final class AlignmentPattern extends ResultPoint {

    public final float moduleSize;

    public AlignmentPattern(float x, float y, float moduleSize) {
        super(x, y);
        this.moduleSize = moduleSize;
    }
}
