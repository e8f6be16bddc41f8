/*
 * Carries a location settings request as a pending call. i sends it through the client once that
 * client reports it is connected, and b turns a Status into an m0.d_2 result whose second argument
 * is null.
 */
package location.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

public final class LocationSettingsApiCall extends m0.a_2.a_3 {
    public final m0.b_2 settingsRequest;

    public LocationSettingsApiCall(c0.r googleApiClient, m0.b_2 settingsRequest) {
        super(googleApiClient);
        this.settingsRequest = settingsRequest;
    }

    @Override
    public final m0.d_2 b(Status status) {
        return new m0.d_2(status, null);
    }

    @Override
    public final void i(b0.a_2.b_2 client) throws RemoteException {
        l0.j_2 locationClient = (l0.j_2) client;
        // When b() returns false nothing is sent and the call fails with IllegalStateException.
        if (locationClient.b()) {
            m0.b_2 locationSettingsRequest = this.settingsRequest;
            k2.a_2.f("locationSettingsRequest can't be null nor empty.", locationSettingsRequest != null);
            ((l0.c) locationClient.o()).j(locationSettingsRequest, new l0.l_2(this));
            return;
        }
        throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
    }
}
