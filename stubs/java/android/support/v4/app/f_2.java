// Stand-in for the support library's FragmentActivity (android.support.v4.app.FragmentActivity,
// renamed f_2 by R8), on the framework Activity, whose fragment manager does the work.
package android.support.v4.app;

import android.app.Activity;

public class f_2 extends Activity {
    /** getSupportFragmentManager. */
    public final j_2 p() {
        // Each call makes a new wrapper.
        return new j_2(getFragmentManager());
    }
}
