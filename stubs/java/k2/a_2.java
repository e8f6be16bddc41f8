// Stands in for the merged helper class k2.a_2: here the roles of Play services' SafeParcelWriter
// (fields are written as they are, a null value writes no field) and Preconditions. Safe-parcel
// format: a field header int holds the field id in its low 16 bits and the size in its high 16
// bits; 0xFFFF there means the size follows in the next int. An object is a field of id 20293
// whose size is patched once its fields are written.
package k2;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class a_2 {

    // Starts a field whose size is not known yet; returns the position its data starts at.
    public static int G0(Parcel parcel, int id) {
        parcel.writeInt(0xFFFF0000 | id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    // Patches the size of the field started by G0 at start.
    public static void I0(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    // Writes the header of a field of known size.
    public static void J0(Parcel parcel, int id, int size) {
        if (size >= 0xFFFF) {
            parcel.writeInt(0xFFFF0000 | id);
            parcel.writeInt(size);
        } else {
            parcel.writeInt(size << 16 | id);
        }
    }

    public static void B0(Parcel parcel, int id, IBinder value) {
        if (value == null) {
            return;
        }
        int start = G0(parcel, id);
        parcel.writeStrongBinder(value);
        I0(parcel, start);
    }

    public static void C0(Parcel parcel, int id, Parcelable value, int flags) {
        if (value == null) {
            return;
        }
        int start = G0(parcel, id);
        value.writeToParcel(parcel, flags);
        I0(parcel, start);
    }

    public static void D0(Parcel parcel, int id, String value) {
        if (value == null) {
            return;
        }
        int start = G0(parcel, id);
        parcel.writeString(value);
        I0(parcel, start);
    }

    @SuppressWarnings("unchecked")
    public static void F0(Parcel parcel, int id, List value) {
        if (value == null) {
            return;
        }
        int start = G0(parcel, id);
        // Items go through Parcel.writeTypedList, without the size that
        // SafeParcelWriter.writeTypedList puts before each item; ParcelReader.readTypedList reads
        // this form back.
        parcel.writeTypedList((List<Parcelable>) value);
        I0(parcel, start);
    }

    // Throws IllegalArgumentException(message) unless ok.
    public static void f(String message, boolean ok) {
        if (!ok) {
            throw new IllegalArgumentException(message);
        }
    }

    // Throws IllegalStateException(message) unless ok.
    public static void checkState(String message, boolean ok) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }
}
