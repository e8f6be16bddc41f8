/*
 * Configures a dialog fragment from a style code fixed at construction: 0 applies
 * Theme_FullScreenDialog, and any other code calls V(true) and applies Theme_NoBorderDialog. U
 * changes the built dialog only for code 1, making it cancelable, also by a touch outside.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.d_2;

import com.velveria.tdlink.bp.R;

public class ThemedDialogFragment extends d_2 {
    /**
     * Codes 0 and 1 have distinct handling; any other code behaves like 1 in r and like 0 in U.
     */
    public final int dialogStyle;

    public ThemedDialogFragment(int style) {
        this.dialogStyle = style;
    }

    @Override
    public final Dialog U(Bundle savedInstanceState) {
        switch (this.dialogStyle) {
            case 1:
                Dialog dialog = super.U(savedInstanceState);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                return dialog;
            default:
                return super.U(savedInstanceState);
        }
    }

    @Override
    public void r(Bundle savedInstanceState) {
        switch (this.dialogStyle) {
            case 0:
                super.r(savedInstanceState);
                W(R.style.Theme_FullScreenDialog);
                return;
            default:
                super.r(savedInstanceState);
                V(true);
                W(R.style.Theme_NoBorderDialog);
                return;
        }
    }
}
