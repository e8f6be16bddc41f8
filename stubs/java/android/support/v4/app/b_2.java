// Stand-in for the support library's BackStackRecord (a FragmentTransaction, renamed b_2 by R8),
// wrapping a framework android.app.FragmentTransaction that does the work.
package android.support.v4.app;

import android.app.FragmentTransaction;

public class b_2 implements h_2.a_2 {
    /** mTransition, e.g. 4099 = TRANSIT_FRAGMENT_FADE. */
    public int g;
    public final FragmentTransaction transaction;
    /** mIndex: the back stack id the commit returned. */
    public int index = -1;

    /** beginTransaction. */
    public b_2(j_2 manager) {
        transaction = manager.fm.beginTransaction();
    }

    /** add(containerId, fragment, tag). */
    public b_2 l(int containerId, e_2 fragment, String tag) {
        fragment.z = tag;
        transaction.add(containerId, fragment, tag);
        return this;
    }

    /** detach. */
    public b_2 k(e_2 fragment) {
        // B changes here, when detach is called; the support library sets mDetached only when the
        // transaction runs.
        fragment.B = true;
        transaction.detach(fragment);
        return this;
    }

    /** A back stack entry of the framework manager, by its id. */
    b_2(int id) {
        transaction = null;
        index = id;
    }

    /** addToBackStack. */
    public b_2 c(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    /** remove. */
    public b_2 r(e_2 fragment) {
        transaction.remove(fragment);
        return this;
    }

    /** addOp; the app adds only attach ops (7). */
    public void e(a_2 op) {
        // Other commands are dropped, unlike the support BackStackRecord, which records every op.
        if (op.a == 7) {
            op.b.B = false;
            transaction.attach(op.b);
        }
    }

    /** commit. */
    public int g() {
        if (g != 0)
            transaction.setTransition(g);
        return index = transaction.commit();
    }

    /** commitAllowingStateLoss. */
    public int h() {
        if (g != 0)
            transaction.setTransition(g);
        return index = transaction.commitAllowingStateLoss();
    }

    @Override
    public int getId() {
        return index;
    }

    /** Op: command and fragment. */
    public static final class a_2 {
        public final int a;
        public final e_2 b;

        public a_2(int cmd, e_2 fragment) {
            a = cmd;
            b = fragment;
        }
    }
}
