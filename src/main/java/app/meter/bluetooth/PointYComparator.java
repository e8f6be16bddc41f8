package app.meter.bluetooth;

import android.graphics.PointF;

import java.util.Comparator;

/**
 * PointYComparator orders PointF objects by their y coordinate.
 */
public final class PointYComparator implements Comparator {
  @Override
  public int compare(Object lhsObject, Object rhsObject) {
    PointF lhs = (PointF) lhsObject;
    PointF rhs = (PointF) rhsObject;
    // Only y is compared. Float.compare puts NaN after all values and -0.0 before 0.0.
    return Float.compare(lhs.y, rhs.y);
  }
}
