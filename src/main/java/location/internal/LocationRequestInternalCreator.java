package location.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class LocationRequestInternalCreator implements Parcelable.Creator<LocationRequestInternal> {
    @Override
    public final LocationRequestInternal createFromParcel(Parcel parcel) {
        int readHeader = e0.b_2.l(parcel);
        String str = null;
        // Missing fields keep these shared defaults, so an empty parcel yields DEFAULT_REQUEST,
        // EMPTY_CLIENTS and a null tag.
        m0.r locationRequest = LocationRequestInternal.DEFAULT_REQUEST;
        List list = LocationRequestInternal.EMPTY_CLIENTS;
        while (parcel.dataPosition() < readHeader) {
            int readInt = parcel.readInt();
            // The low 16 bits of each tag select the field. Ids other than 1 to 3 go to k.
            switch (65535 & readInt) {
                case 1:
                    locationRequest = e0.b_2.a(parcel, readInt, m0.r.CREATOR);
                    break;
                case 2:
                    list = e0.b_2.d(parcel, readInt, d0.c.CREATOR);
                    break;
                case 3:
                    str = e0.b_2.b(parcel, readInt);
                    break;
                default:
                    e0.b_2.k(parcel, readInt);
                    break;
            }
        }
        e0.b_2.e(parcel, readHeader);
        return new LocationRequestInternal(locationRequest, list, str);
    }

    @Override
    public final LocationRequestInternal[] newArray(int i) {
        return new LocationRequestInternal[i];
    }
}
