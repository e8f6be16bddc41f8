// Stands in for Play services' ClientIdentity: the uid and package of a client app.
package d0;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcels uid then packageName in the order CREATOR reads them; hashing by uid alone agrees with
 * equals.
 */
public final class c implements Parcelable {

    public static final Parcelable.Creator<c> CREATOR = new Parcelable.Creator<c>() {
        @Override
        public c createFromParcel(Parcel parcel) {
            return new c(parcel.readInt(), parcel.readString());
        }

        @Override
        public c[] newArray(int size) {
            return new c[size];
        }
    };

    public final int uid;

    public final String packageName;

    public c(int uid, String packageName) {
        this.uid = uid;
        this.packageName = packageName;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof c && ((c) obj).uid == uid && o_2.a(((c) obj).packageName, packageName);
    }

    @Override
    public int hashCode() {
        return uid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(uid);
        parcel.writeString(packageName);
    }
}
