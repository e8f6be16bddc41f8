package app.ui;

import android.view.KeyEvent;
import android.view.View;

/** Consumes every key except HOME and POWER. */
public final class KeyBlocker implements View.OnKeyListener {

    /**
     * Returning true consumes the key. HOME and POWER return false and pass through.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return !(keyCode == KeyEvent.KEYCODE_HOME ||
                 keyCode == KeyEvent.KEYCODE_POWER);
    }
}
