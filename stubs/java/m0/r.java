// Stands in for Play services' DeviceOrientationRequest. Nothing here reads its settings, so it
// holds none: every request equals every other.
package m0;

import android.os.Parcel;
import android.os.Parcelable;

public final class r extends e0.a_2 {

    public static final Parcelable.Creator<r> CREATOR = new Parcelable.Creator<r>() {
        @Override
        public r createFromParcel(Parcel parcel) {
            return new r();
        }

        @Override
        public r[] newArray(int size) {
            return new r[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        return obj instanceof r;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
