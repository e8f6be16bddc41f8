// Stands in for Play services' SafeParcelReader (obfuscated e0.b_2; one class for both names). It
// reads the format k2.a_2 writes: each read takes the field header int the caller has just read
// and leaves the parcel after the field, whatever the field's reader consumed.
package safeparcel;

import android.os.BadParcelableException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class ParcelReader {

    // Reads an object's header; returns the position where its fields end.
    public static int readHeader(Parcel parcel) {
        // Unlike SafeParcelReader, the id isn't checked to be 20293.
        int size = readSize(parcel, parcel.readInt());
        return parcel.dataPosition() + size;
    }

    public static void ensureAtEnd(Parcel parcel, int end) {
        // SafeParcelReader throws its ParseException here instead.
        if (parcel.dataPosition() != end) {
            throw new BadParcelableException("Fields end at " + end + ", read up to " + parcel.dataPosition());
        }
    }

    public static void skipField(Parcel parcel, int header) {
        int size = readSize(parcel, header);
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    public static int readInt(Parcel parcel, int header) {
        // Unlike SafeParcelReader, the size isn't checked to be 4.
        int end = end(parcel, header);
        int value = parcel.readInt();
        parcel.setDataPosition(end);
        return value;
    }

    public static long readLong(Parcel parcel, int header) {
        int end = end(parcel, header);
        long value = parcel.readLong();
        parcel.setDataPosition(end);
        return value;
    }

    public static String readString(Parcel parcel, int header) {
        int end = end(parcel, header);
        // A size-0 field is still read, where SafeParcelReader returns null; likewise in the reads
        // below.
        String value = parcel.readString();
        parcel.setDataPosition(end);
        return value;
    }

    public static IBinder readBinder(Parcel parcel, int header) {
        int end = end(parcel, header);
        IBinder value = parcel.readStrongBinder();
        parcel.setDataPosition(end);
        return value;
    }

    public static <T> T readParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int end = end(parcel, header);
        T value = creator.createFromParcel(parcel);
        parcel.setDataPosition(end);
        return value;
    }

    public static <T> ArrayList<T> readTypedList(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int end = end(parcel, header);
        ArrayList<T> value = parcel.createTypedArrayList(creator);
        parcel.setDataPosition(end);
        return value;
    }

    // The size of the field whose header was read: the high 16 bits, or the next int when they
    // are 0xFFFF.
    private static int readSize(Parcel parcel, int header) {
        return (header & 0xFFFF0000) == 0xFFFF0000 ? parcel.readInt() : header >>> 16;
    }

    private static int end(Parcel parcel, int header) {
        int size = readSize(parcel, header);
        return parcel.dataPosition() + size;
    }
}
