/*
 * Casts both arguments to Date and returns Date.compareTo's result, so a non-Date argument throws
 * ClassCastException and equal dates give 0.
 */
package app.meter.bluetooth;

import java.util.Comparator;
import java.util.Date;

/**
 * DateComparator orders Date objects chronologically.
 */
public final class DateComparator implements Comparator {
  @Override
  public int compare(Object lhsObj, Object rhsObj) {
    Date lhs = (Date) lhsObj;
    Date rhs = (Date) rhsObj;

    int diff = lhs.compareTo(rhs);

    if (diff != 0) return diff;

    return 0;
  }
}
