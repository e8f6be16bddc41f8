// Stands in for Play services' LocationRequest under the field names the app sets: a priority
// (a), an update interval (b), a fastest interval (c) and whether that was set explicitly (d).
package com.google.android.gms.location;

public final class LocationRequest {

    public int a;

    public long b;

    public long c;

    public boolean d;

    // Checks an interval given in milliseconds.
    public static void b(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
    }
}
