// Stands in for Play services' LocationRequestInternal (the one inside a location update, not
// location.internal.LocationRequestInternal). Nothing here reads its settings, so it holds none.
package l0;

import android.os.Parcel;
import android.os.Parcelable;

public final class m_2 extends e0.a_2 {

    public static final Parcelable.Creator<m_2> CREATOR = new Parcelable.Creator<m_2>() {
        @Override
        public m_2 createFromParcel(Parcel parcel) {
            return new m_2();
        }

        @Override
        public m_2[] newArray(int size) {
            return new m_2[size];
        }
    };

    /**
     * Writes nothing, not even the object header Play services writes.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
