/*
 * Stores a token position with a low and a high bound, each of which must lie between 0 and 10;
 * otherwise construction throws FormatException.
 */
package app.data2;

import com.google.zxing.FormatException;

public final class BoundedPairToken extends TokenBase {
    public final int lowBound;
    public final int highBound;

    public BoundedPairToken(int charStart, int low, int high) throws FormatException {
        super(charStart);
        if (low < 0 || low > 10 || high < 0 || high > 10) {
            throw FormatException.getFormatInstance();
        }
        this.lowBound = low;
        this.highBound = high;
    }
}
