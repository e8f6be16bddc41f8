// Stands in for the proxy of Play services' IFusedLocationProviderCallback, reached through its
// binder.
package l0;

import android.os.IBinder;

public final class b_2 implements a_2 {

    public final IBinder binder;

    public b_2(IBinder binder) {
        this.binder = binder;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }
}
