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
        IBinder iBinder = null;
        IBinder iBinder2 = null;
        // versionCode is 1 when field 1 is absent. The request and both binders stay null.
        int readIntField = 1;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // Field ids 1 to 4 match LocationUpdateRequest.writeToParcel. Other ids go to skipField.
            switch (65535 & header) {
                case 1:
                    readIntField = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    locationRequestInternal = ParcelReader.readParcelable(parcel, header, LocationRequestInternal.CREATOR);
                    break;
                case 3:
                    iBinder = ParcelReader.readBinder(parcel, header);
                    break;
                case 4:
                    iBinder2 = ParcelReader.readBinder(parcel, header);
                    break;
                default:
                    ParcelReader.skipField(parcel, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        // Raw binders are passed on, and the constructor converts them to interfaces.
        return new LocationUpdateRequest(readIntField, locationRequestInternal, iBinder, iBinder2);
    }

    @Override
    public final LocationUpdateRequest[] newArray(int i) {
        return new LocationUpdateRequest[i];
    }
}
