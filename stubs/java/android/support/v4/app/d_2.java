// Stand-in for the support library's DialogFragment (android.support.v4.app.DialogFragment,
// renamed d_2 by R8). The framework DialogFragment under e_2 does the work: shown with X it is a
// dialog; added into a container it shows no dialog and acts as a plain fragment.
package android.support.v4.app;

import android.app.Dialog;
import android.os.Bundle;

public class d_2 extends e_2 {
    /** mDialog: the dialog U made, null while there is none. */
    public Dialog b0;

    /** onCreateDialog. */
    public Dialog U(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        b0 = U(savedInstanceState);
        return b0;
    }

    /** setCancelable. */
    public final void V(boolean cancelable) {
        setCancelable(cancelable);
    }

    /** setStyle(STYLE_NORMAL, theme). */
    public final void W(int theme) {
        setStyle(STYLE_NORMAL, theme);
    }

    /** show(manager, tag). */
    public void X(h_2 manager, String tag) {
        z = tag;
        show(((j_2) manager).fm, tag);
    }

    /** dismiss (false) or dismissAllowingStateLoss (true). */
    public void T(boolean allowStateLoss) {
        if (allowStateLoss)
            dismissAllowingStateLoss();
        else
            dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        b0 = null;
    }
}
