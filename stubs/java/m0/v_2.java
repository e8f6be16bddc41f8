// Stands in for the proxy of Play services' IDeviceOrientationListener: a listener in another
// process, reached through its binder.
package m0;

import android.os.IBinder;

public final class v_2 implements t_2 {

    public final IBinder binder;

    public v_2(IBinder binder) {
        this.binder = binder;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }
}
