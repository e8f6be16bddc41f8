// Stands in for Play services' AbstractSafeParcelable: the base of objects written in the
// safe-parcel format.
package e0;

import android.os.Parcelable;

public abstract class a_2 implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
