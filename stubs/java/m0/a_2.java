// Stands in for Play services' LocationServices; a_3 is its ApiMethodImpl, a call with a pending
// result: status listeners added with a() are told the status once the result is set.
package m0;

import android.os.RemoteException;

import java.util.ArrayList;

public final class a_2 {

    public abstract static class a_3 {

        public d_2 result;

        public final ArrayList<d0.x_2> listeners = new ArrayList<>();

        public a_3(c0.r client) {
        }

        // The result to give when the call fails with status.
        public abstract d_2 b(com.google.android.gms.common.api.Status status);

        // Runs the call on a connected client.
        public abstract void i(b0.a_2.b_2 client) throws RemoteException;

        public final void a(d0.x_2 listener) {
            if (result != null) {
                listener.onComplete(result.status);
            } else {
                listeners.add(listener);
            }
        }

        /**
         * A second call replaces the result, where Play services' setResult throws
         * IllegalStateException once results are set.
         */
        public final void setResult(d_2 result) {
            this.result = result;
            for (d0.x_2 listener : listeners) {
                listener.onComplete(result.status);
            }
            listeners.clear();
        }
    }
}
