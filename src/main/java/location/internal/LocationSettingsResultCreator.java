/*
 * Rebuilds an l0.o_2 from a parcel holding up to six tagged fields: an int, a nested l0.m_2, a
 * PendingIntent and three binders. It reads the header to find where the object ends, dispatches
 * each field by its id and hands the collected values to the constructor. Field ids 3, 5 and 6 all
 * hold binders, so only the id decides which constructor slot each one fills.
 */
package location.internal;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelReader;

public final class LocationSettingsResultCreator implements Parcelable.Creator<l0.o_2> {
    @Override
    public final l0.o_2 createFromParcel(Parcel parcel) {
        int end = ParcelReader.readHeader(parcel);
        l0.m_2 request = null;
        IBinder fusedLocationProviderCallback = null;
        PendingIntent pendingIntent = null;
        IBinder locationListener = null;
        IBinder locationCallback = null;
        int operation;
        // Field 1 defaults to 1 when the parcel lacks it, and every other field stays null. The
        // loop ends at the position returned by readHeader.
        for (operation = 1; parcel.dataPosition() < end; ) {
            int header = parcel.readInt();
            // The low 16 bits of the tag hold the field id, so a tag with id 4 selects the
            // PendingIntent case whatever its upper bits.
            switch (65535 & header) {
                case 1:
                    operation = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    request = ParcelReader.readParcelable(parcel, header, l0.m_2.CREATOR);
                    break;
                case 3:
                    locationListener = ParcelReader.readBinder(parcel, header);
                    break;
                case 4:
                    pendingIntent = ParcelReader.readParcelable(parcel, header, PendingIntent.CREATOR);
                    break;
                case 5:
                    locationCallback = ParcelReader.readBinder(parcel, header);
                    break;
                case 6:
                    fusedLocationProviderCallback = ParcelReader.readBinder(parcel, header);
                    break;
                default:
                    // Skipping unknown ids lets a parcel that carries extra fields still decode.
                    ParcelReader.skipField(parcel, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        // The constructor arguments follow field id order, from 1 to 6.
        return new l0.o_2(operation, request, locationListener, pendingIntent, locationCallback, fusedLocationProviderCallback);
    }

    @Override
    public final l0.o_2[] newArray(int i) {
        return new l0.o_2[i];
    }
}
