/*
 * Rebuilds a LocationUpdateRequest from a parcel. It walks the tagged fields up to the end given
 * by the header, then passes the collected values to the constructor, which converts the two
 * binders into callback interfaces.
 */
package location.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelReader;

public final class LocationUpdateRequestCreator implements Parcelable.Creator<LocationUpdateRequest> {
    @Override
    public final LocationUpdateRequest createFromParcel(Parcel parcel) {
        int end = ParcelReader.readHeader(parcel);
        LocationRequestInternal locationRequestInternal = null;
        IBinder deviceOrientationListener = null;
        IBinder fusedLocationCallback = null;
        // If field 1 is absent, versionCode stays 1. Unlike LocationRequestInternalCreator, an
        // absent request stays null rather than taking a default.
        int versionCode = 1;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // Field ids 1 to 4 match LocationUpdateRequest.writeToParcel. Other ids go to skipField.
            switch (65535 & header) {
                case 1:
                    versionCode = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    locationRequestInternal = ParcelReader.readParcelable(parcel, header, LocationRequestInternal.CREATOR);
                    break;
                case 3:
                    deviceOrientationListener = ParcelReader.readBinder(parcel, header);
                    break;
                case 4:
                    fusedLocationCallback = ParcelReader.readBinder(parcel, header);
                    break;
                default:
                    ParcelReader.skipField(parcel, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        // The binders are passed raw, and the constructor decides whether to use a local interface
        // or wrap them.
        return new LocationUpdateRequest(versionCode, locationRequestInternal, deviceOrientationListener, fusedLocationCallback);
    }

    @Override
    public final LocationUpdateRequest[] newArray(int i) {
        return new LocationUpdateRequest[i];
    }
}
