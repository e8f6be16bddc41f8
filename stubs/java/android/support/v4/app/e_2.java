// Stand-in for the support library's Fragment (android.support.v4.app.Fragment, renamed e_2 by
// R8), built on the framework's android.app.DialogFragment so that d_2 can be both a fragment and
// a dialog. A fragment added into a container shows no dialog and acts as a plain fragment. The
// framework callbacks are passed on to the one-letter names the app overrides.
package android.support.v4.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * An instance added with no container id shows itself as a dialog, as a framework DialogFragment
 * does, unlike a support Fragment.
 */
public class e_2 extends android.app.DialogFragment {
    /** mArguments. */
    public Bundle g;
    /** mCalled. */
    public boolean F;
    /** mDetached. */
    public boolean B;
    /** mTag. */
    public String z;
    /** mFragmentManager: the manager this fragment was added to. */
    public j_2 r;
    /** mHost: null while the fragment is not attached. */
    public Host s;
    /** mParentFragment. */
    public e_2 w;

    /** Fragment.instantiate. */
    public static e_2 j(Context context, String className, Bundle args) {
        return (e_2) Fragment.instantiate(context, className, args);
    }

    /** getActivity. */
    public final f_2 c() {
        return (f_2) getActivity();
    }

    /** getChildFragmentManager. */
    public final j_2 g() {
        // A new wrapper is made on each call, where the support library keeps one child manager
        // per fragment.
        return new j_2(getChildFragmentManager());
    }

    /** getResources. */
    public final Resources h() {
        return getResources();
    }

    /** getString. */
    public final String i(int resId) {
        return getString(resId);
    }

    /** requireActivity. */
    public final f_2 M() {
        f_2 activity = c();
        if (activity == null)
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        return activity;
    }

    /** isAdded. */
    public final boolean n() {
        return isAdded();
    }

    /** setArguments. */
    public void O(Bundle args) {
        setArguments(args);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        g = args;
    }

    /** onAttach(Activity). */
    public void p(Activity activity) {
        // Nothing here reads F, so an override that skips super goes on without the
        // SuperNotCalledException the support library throws.
        F = true;
    }

    /** onCreate. */
    public void r(Bundle savedInstanceState) {
        F = true;
    }

    /** onCreateView; the saved state is not passed. */
    public View s(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    /** onStart. */
    public void A() {
        F = true;
    }

    /** onResume. */
    public void y() {
        F = true;
    }

    /** onPause. */
    public void x() {
        F = true;
    }

    /** onStop. */
    public void B() {
        F = true;
    }

    /** onDestroy. */
    public void t() {
        F = true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        z = getTag();
        B = isDetached();
        r = new j_2(getFragmentManager());
        w = (e_2) getParentFragment();
        s = new Host(activity);
        p(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        r(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return s(inflater, container);
    }

    @Override
    public void onStart() {
        super.onStart();
        A();
    }

    @Override
    public void onResume() {
        super.onResume();
        y();
    }

    @Override
    public void onPause() {
        super.onPause();
        x();
    }

    @Override
    public void onStop() {
        super.onStop();
        B();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        t();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        s = null;
    }

    /** FragmentHostCallback: the activity hosting the fragment. */
    public static final class Host {
        /** mActivity. */
        public final Activity b;

        public Host(Activity activity) {
            b = activity;
        }

        /**
         * onStartActivityFromFragment. The request goes out from the activity, so the result
         * comes back to the activity's onActivityResult.
         */
        public void e(e_2 fragment, Intent intent, int requestCode) {
            // The support library would route the result to the fragment's onActivityResult
            // instead.
            b.startActivityForResult(intent, requestCode);
        }
    }
}
