// Stands in for Play services' location service. Its settings check answers from this device's
// LocationManager: success (0) when the GPS or network provider is on, otherwise "resolution
// required" (6) with the system location settings as the resolution.
package l0;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.provider.Settings;

import com.google.android.gms.common.api.Status;

public final class c extends Binder implements IInterface {

    public final Context context;

    public c(Context context) {
        this.context = context;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    // checkLocationSettings
    public final void j(m0.b_2 request, l_2 callback) {
        // The request is ignored and the states are null, where Play services weighs the request's
        // priorities and BLE need and returns LocationSettingsStates.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean on = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Status status = on ? new Status(0, null) : new Status(6, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        callback.onResult(new m0.d_2(status, null));
    }
}
