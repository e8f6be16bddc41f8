/*
 * Dialog key listener that forwards the back key to the fragment's mFaqClickListener, with
 * mCloseButton as the clicked view.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class DialogBackKeyListener implements DialogInterface.OnKeyListener {
    public final PulseDetailFragment fragment;

    public DialogBackKeyListener(PulseDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Releasing the back key acts like a click on the dialog's close button
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
            this.fragment.mFaqClickListener.onClick(this.fragment.mCloseButton);
            // Only the release consumes the key; ACTION_DOWN and every other key return false and
            // get the dialog's default handling.
            return true;
        }
        return false;
    }
}
