// Stands in for ZXing's PDF417 BoundingBox as a detection column uses it: the rows from low to high,
// inclusive.
package range;

public final class IndexRange {

    public final int low;
    public final int high;

    public IndexRange(int low, int high) {
        this.low = low;
        this.high = high;
    }

    public IndexRange(IndexRange other) {
        this(other.low, other.high);
    }
}
