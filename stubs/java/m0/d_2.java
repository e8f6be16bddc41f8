// Stands in for Play services' LocationSettingsResult: the status of a settings check.
package m0;

import com.google.android.gms.common.api.Status;

public final class d_2 {

    public final Status status;

    public final Object states;

    public d_2(Status status, Object states) {
        this.status = status;
        this.states = states;
    }
}
