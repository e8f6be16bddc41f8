package app.data2;

import errors.InvalidFormatException;

public final class BoundedPairToken extends TokenBase {
    public final int lowBound;
    public final int highBound;

    /**
     * Each bound must lie in 0..10 inclusive. low is not checked against high.
     */
    public BoundedPairToken(int charStart, int low, int high) throws InvalidFormatException {
        super(charStart);
        if (low < 0 || low > 10 || high < 0 || high > 10) {
            throw InvalidFormatException.getInstance();
        }
        this.lowBound = low;
        this.highBound = high;
    }
}
