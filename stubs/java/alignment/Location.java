// Stands in for ZXing's ResultPoint: a point in image coordinates. One class for
// alignment.Location and app.sample.Sample.
package alignment;

public class Location {

    public final float x;
    public final float y;

    public Location(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
