// Stands in for Play services' LocationRequestUpdateData, read by
// location.internal.LocationSettingsResultCreator. It writes its fields as ids 1 to 6 in the
// safe-parcel format (k2.a_2).
package l0;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;

public final class o_2 extends e0.a_2 {

    public final int operation;
    public final m_2 request;
    public final IBinder locationListener;
    public final PendingIntent pendingIntent;
    public final IBinder locationCallback;
    public final IBinder fusedLocationProviderCallback;

    public o_2(int operation, m_2 request, IBinder locationListener, PendingIntent pendingIntent,
            IBinder locationCallback, IBinder fusedLocationProviderCallback) {
        this.operation = operation;
        this.request = request;
        this.locationListener = locationListener;
        this.pendingIntent = pendingIntent;
        this.locationCallback = locationCallback;
        this.fusedLocationProviderCallback = fusedLocationProviderCallback;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = k2.a_2.G0(parcel, 20293);
        k2.a_2.J0(parcel, 1, 4);
        parcel.writeInt(operation);
        k2.a_2.C0(parcel, 2, request, flags);
        k2.a_2.B0(parcel, 3, locationListener);
        k2.a_2.C0(parcel, 4, pendingIntent, flags);
        k2.a_2.B0(parcel, 5, locationCallback);
        k2.a_2.B0(parcel, 6, fusedLocationProviderCallback);
        k2.a_2.I0(parcel, start);
    }
}
