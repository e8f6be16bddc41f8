// Stands in for Play services' GoogleApiClient. Play services runs in this process here, so a
// call enqueued with a() runs at once on its client.
package c0;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

public final class r {

    public final b0.a_2.b_2 client;

    public r(b0.a_2.b_2 client) {
        this.client = client;
    }

    public final void a(m0.a_2.a_3 call) {
        try {
            call.i(client);
        } catch (RemoteException e) {
            // 8: internal error
            call.setResult(call.b(new Status(8, null)));
        }
    }
}
