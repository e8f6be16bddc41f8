package app.meter.bluetooth;

import android.graphics.PointF;

import java.util.Comparator;

/**
 * PointXComparator orders PointF objects by their x coordinate.
 */
public final class PointXComparator implements Comparator {
  @Override
  public int compare(Object lhsObject, Object rhsObject) {
    PointF lhs = (PointF) lhsObject;
    PointF rhs = (PointF) rhsObject;
    // Only x is compared. Float.compare puts NaN after all values and -0.0 before 0.0.
    return Float.compare(lhs.x, rhs.x);
  }
}
