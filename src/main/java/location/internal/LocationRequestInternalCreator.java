/*
 * Rebuilds a LocationRequestInternal from a parcel. It reads the end position from the header and
 * walks the tagged fields until it reaches that position, keeping a value for each known id. A
 * field that never appears keeps its default before the object is constructed.
 */
package location.internal;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelReader;

import java.util.List;

public final class LocationRequestInternalCreator implements Parcelable.Creator<LocationRequestInternal> {
    @Override
    public final LocationRequestInternal createFromParcel(Parcel parcel) {
        int end = ParcelReader.readHeader(parcel);
        String str = null;
        // Absent fields 1 and 2 fall back to the shared static defaults, and an absent tag stays
        // null.
        m0.r locationRequest = LocationRequestInternal.DEFAULT_REQUEST;
        List list = LocationRequestInternal.EMPTY_CLIENTS;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The low 16 bits of each tag select the field. Ids other than 1 to 3 go to skipField.
            switch (65535 & header) {
                case 1:
                    locationRequest = ParcelReader.readParcelable(parcel, header, m0.r.CREATOR);
                    break;
                case 2:
                    list = ParcelReader.readTypedList(parcel, header, d0.c.CREATOR);
                    break;
                case 3:
                    str = ParcelReader.readString(parcel, header);
                    break;
                default:
                    ParcelReader.skipField(parcel, header);
                    break;
            }
        }
        // Runs after the loop so that the read position is checked against the end given by the
        // header.
        ParcelReader.ensureAtEnd(parcel, end);
        return new LocationRequestInternal(locationRequest, list, str);
    }

    @Override
    public final LocationRequestInternal[] newArray(int i) {
        return new LocationRequestInternal[i];
    }
}
