/*
 * Holds a version code, a LocationRequestInternal and two optional callbacks for sending across
 * processes. The constructor turns each incoming IBinder into a typed interface, and writeToParcel
 * turns it back into a binder with asBinder. LocationUpdateRequestCreator reads the four fields
 * back in the same id order and passes them to this constructor.
 */
package location.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public final class LocationUpdateRequest extends e0.a_2 {
    public static final Parcelable.Creator<LocationUpdateRequest> CREATOR = new LocationUpdateRequestCreator();
    public final m0.t_2 deviceOrientationListener;
    public final l0.a_2 fusedLocationCallback;
    public final LocationRequestInternal request;
    public final int versionCode;

    public LocationUpdateRequest(int versionCode, LocationRequestInternal request, IBinder deviceOrientationListener, IBinder fusedLocationCallback) {
        this.versionCode = versionCode;
        this.request = request;
        m0.t_2 listener;
        if (deviceOrientationListener == null) {
            listener = null;
        } else {
            // reading the static field initializes the listener stub class
            int stubField = m0.u_2.a;
            // queryLocalInterface returns null for a binder from another process; null fails the
            // instanceof check, so such a binder is wrapped in m0.v_2.
            IInterface localInterface = deviceOrientationListener.queryLocalInterface("com.google.android.gms.location.IDeviceOrientationListener");
            listener = localInterface instanceof m0.t_2 ? (m0.t_2) localInterface : new m0.v_2(deviceOrientationListener);
        }
        this.deviceOrientationListener = listener;
        l0.a_2 callback = null;
        if (fusedLocationCallback != null) {
            // The same pattern applies here: a local implementation is used directly, and anything
            // else is wrapped in l0.b_2.
            IInterface localInterface = fusedLocationCallback.queryLocalInterface("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
            callback = localInterface instanceof l0.a_2 ? (l0.a_2) localInterface : new l0.b_2(fusedLocationCallback);
        }
        this.fusedLocationCallback = callback;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int beginHeader = k2.a_2.G0(parcel, 20293);
        k2.a_2.J0(parcel, 1, 4);
        // Field 1 is the version int, written right after the J0 call for id 1.
        parcel.writeInt(this.versionCode);
        k2.a_2.C0(parcel, 2, this.request, i);
        m0.t_2 iDeviceOrientationListener = this.deviceOrientationListener;
        // A null listener is written as a null binder, and the constructor keeps it null when the
        // parcel is read back.
        k2.a_2.B0(parcel, 3, iDeviceOrientationListener == null ? null : iDeviceOrientationListener.asBinder());
        l0.a_2 iFusedLocationProviderCallback = this.fusedLocationCallback;
        k2.a_2.B0(parcel, 4, iFusedLocationProviderCallback != null ? iFusedLocationProviderCallback.asBinder() : null);
        k2.a_2.I0(parcel, beginHeader);
    }
}
