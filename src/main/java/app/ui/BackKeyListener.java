/*
 * Forwards a dialog's Back key event whose action is not ACTION_DOWN to the wave detail fragment's
 * exit click listener, passing its exit button, and consumes it; any other key is left unhandled.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
    public final WaveDetailFragment host;

    public BackKeyListener(WaveDetailFragment fragment) {
        this.host = fragment;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
            WaveDetailFragment f = this.host;
            f.exitClickListener.onClick(f.exitButton);
            return true;
        }
        return false;
    }
}
