/*
 * Holds a location request, a list of d0.c clients and a string tag as a Parcelable. writeToParcel
 * stores them as fields 1, 2 and 3, and LocationRequestInternalCreator reads them back,
 * substituting the static defaults for absent fields.
 */
package location.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;

public final class LocationRequestInternal extends e0.a_2 {
    public static final Parcelable.Creator<LocationRequestInternal> CREATOR = new LocationRequestInternalCreator();
    /**
     * The creator uses these shared instances when a parcel lacks field 1 or field 2.
     */
    public static final List<d0.c> EMPTY_CLIENTS = Collections.emptyList();
    public static final m0.r DEFAULT_REQUEST = new m0.r();
    public final List<d0.c> clients;
    public final m0.r request;
    public final String tag;

    public LocationRequestInternal(m0.r locationRequest, List<d0.c> list, String str) {
        this.request = locationRequest;
        this.clients = list;
        this.tag = str;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof LocationRequestInternal)) {
            return false;
        }
        LocationRequestInternal locationRequestInternal = (LocationRequestInternal) obj;
        return d0.o_2.a(this.request, locationRequestInternal.request) && d0.o_2.a(this.clients, locationRequestInternal.clients) && d0.o_2.a(this.tag, locationRequestInternal.tag);
    }

    @Override
    public final int hashCode() {
        // Only request feeds the hash, so objects that differ only in clients or tag share a hash
        // code.
        return this.request.hashCode();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // The field ids written between this call and I0 must match the cases in
        // LocationRequestInternalCreator.
        int beginHeader = k2.a_2.G0(parcel, 20293);
        k2.a_2.C0(parcel, 1, this.request, i);
        k2.a_2.F0(parcel, 2, this.clients);
        k2.a_2.D0(parcel, 3, this.tag);
        k2.a_2.I0(parcel, beginHeader);
    }
}
