// Stand-in for the support library's FragmentManagerImpl (renamed j_2 by R8), wrapping a framework
// android.app.FragmentManager that does the work.
package android.support.v4.app;

import android.app.FragmentManager;

import java.util.ArrayList;

public class j_2 extends h_2 {
    /** The framework manager. */
    public final FragmentManager fm;
    /** mBackStack: the framework manager's back stack entries; null while it is empty. */
    public ArrayList<b_2> f;

    public j_2(FragmentManager fm) {
        this.fm = fm;
        int count = fm.getBackStackEntryCount();
        if (count > 0) {
            // The list is taken once and does not follow later commits or pops.
            f = new ArrayList<b_2>();
            for (int i = 0; i < count; i++)
                f.add(new b_2(fm.getBackStackEntryAt(i).getId()));
        }
    }

    @Override
    public e_2 a(String tag) {
        return (e_2) fm.findFragmentByTag(tag);
    }

    /** executePendingTransactions. */
    public boolean H() {
        return fm.executePendingTransactions();
    }

    /** popBackStack(id, POP_BACK_STACK_INCLUSIVE). */
    public void V(int id) {
        fm.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /** popBackStack. */
    public void W() {
        fm.popBackStack();
    }

    /** enqueueAction of a pop; an id below 0 pops the top entry. */
    public void F(j_3 action, boolean allowStateLoss) {
        // allowStateLoss is ignored; the framework pop throws IllegalStateException once state is
        // saved, whatever this flag says.
        if (action.a < 0)
            fm.popBackStack(null, action.b);
        else
            fm.popBackStack(action.a, action.b);
    }

    /** PopBackStackState with no name: back stack id and flags. */
    public class j_3 {
        public final int a;
        public final int b;

        public j_3(int id, int flags) {
            a = id;
            b = flags;
        }
    }
}
