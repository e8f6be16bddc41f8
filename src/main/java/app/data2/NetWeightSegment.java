/*
 * Supplies the AI and stored value for a SerialSegment layout; variant picks either a fixed (3103)
 * or a (3202)/(3203) split at 10000.
 */
package app.data2;

import com.google.zxing.common.BitArray;

@SuppressWarnings({"unused", "WeakerAccess", "ResultOfMethodCallIgnored", "StringConcatenationInLoop", "TryFinallyCanBeTryWithResources"})
public final class NetWeightSegment extends SerialSegment {

    public final int variant;

    public NetWeightSegment(int variant, BitArray handle) {
        super(handle);

        this.variant = variant;
    }

    @Override
    public final void appendAi(StringBuilder result, int value) {
        switch (variant) {
            case 0: {
                result.append("(3103)");
                break;
            }

            default: {
                // For non-zero variants, values of 10000 and up take (3203) and normalize
                // subtracts 10000: 12345 gives "(3203)002345", while 9999 gives "(3202)009999".
                result.append((value < 10000) ? "(3202)" : "(3203)");
                break;
            }
        }
    }

    @Override
    public final int normalize(int value) {
        switch (variant) {
            case 0: {
                return value;
            }

            default: {
                return (value >= 10000) ? value - 10000 : value;
            }
        }
    }
}
