// Stands in for Play services' LocationSettingsRequest: the location requests to check, whether
// the dialog is always shown, and whether BLE is needed.
package m0;

import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;

public final class b_2 {

    public final ArrayList<LocationRequest> requests;

    public final boolean alwaysShow;

    public final boolean needBle;

    public final Object configuration;

    public b_2(ArrayList<LocationRequest> requests, boolean alwaysShow, boolean needBle, Object configuration) {
        this.requests = requests;
        this.alwaysShow = alwaysShow;
        this.needBle = needBle;
        this.configuration = configuration;
    }
}
