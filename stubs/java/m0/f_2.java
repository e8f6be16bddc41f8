// Stands in for Play services' SettingsClient: a GoogleApi whose client checks location settings
// on this device.
package m0;

import android.content.Context;

public final class f_2 extends b0.c {

    public f_2(Context context) {
        super(new l0.j_2(context));
    }
}
