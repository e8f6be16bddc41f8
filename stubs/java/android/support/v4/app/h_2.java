// Stand-in for the support library's FragmentManager (android.support.v4.app.FragmentManager,
// renamed h_2 by R8); j_2 is the one implementation.
package android.support.v4.app;

public abstract class h_2 {
    /** findFragmentByTag. */
    public abstract e_2 a(String tag);

    /** FragmentManager.BackStackEntry. */
    public interface a_2 {
        int getId();
    }
}
