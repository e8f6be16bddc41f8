/*
 * Returns false for HOME and POWER so those keys go on to their usual handling, and true for every
 * other code, BACK included, which stops the event at this listener.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.view.KeyEvent;
import android.view.View;

/**
 * Consumes every key event except HOME and POWER.
 */
public final class BackKeyGuard implements View.OnKeyListener {

    @Override
    @SuppressLint("LongLogTag")
    public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_HOME) {
        	return false;
        }
        if (keyCode == KeyEvent.KEYCODE_POWER) {
        	return false;
        }
        return true;
    }// onKey

}// BackKeyGuard
