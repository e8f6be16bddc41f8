// Stands in for Play services' location client: always connected, its service is the settings
// check of this device (l0.c).
package l0;

import android.content.Context;
import android.os.IInterface;

public final class j_2 implements b0.a_2.b_2 {

    public final c service;

    public j_2(Context context) {
        service = new c(context);
    }

    // isConnected
    public final boolean b() {
        return true;
    }

    public final IInterface o() {
        return service;
    }
}
