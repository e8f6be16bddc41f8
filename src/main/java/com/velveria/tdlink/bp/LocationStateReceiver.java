/*
 * Keeps TDLinkActivity.locationState in step with the device's location providers. On a
 * PROVIDERS_CHANGED broadcast it asks LocationManager about the GPS and network providers, and any
 * other action the activity registers it for leaves the state unchanged.
 */
package com.velveria.tdlink.bp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

public final class LocationStateReceiver extends BroadcastReceiver {

    private static final String TAG = "TDLinkActivity";

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("android.location.PROVIDERS_CHANGED".equals(intent.getAction())) {
            LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Both providers off gives 0 and either one on gives 1, so network-only location
            // counts as on, unlike TDLinkActivity.isGpsEnabled.
            if (!isGPSEnabled && !isNetworkEnabled)
            {
                Log.e(TAG, "Location off");
                TDLinkActivity.locationState = 0;
            }
            else {
                Log.e(TAG, "Location on");
                TDLinkActivity.locationState = 1;
            }
        }
    }
}
