/*
 * As a dialog's key listener, it sends the BACK key down the same path as the screen's back button
 * and leaves every other key to the dialog's default handling.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

/** Intercepts the hardware BACK key and routes to the screen’s back-navigation handler. */
public final class RecordDetailBackKeyListener implements DialogInterface.OnKeyListener {

    public final RecordDetailFragment screen;

    public RecordDetailBackKeyListener(RecordDetailFragment screen) { this.screen = screen; }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Navigation happens only on a non-DOWN event, which is consumed, so one press navigates
        // once. DOWN is returned unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                // Passes backButton as the clicked view, so the click listener sees the same
                // source as a real tap.
                screen.backListener.onClick(screen.backButton);
                return true;
            }
        }
        return false;
    }
}
