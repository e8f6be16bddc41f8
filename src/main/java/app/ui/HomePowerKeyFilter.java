/*
 * Returning true marks a key as handled, so BACK and every other key stop here; HOME and POWER
 * return false and pass on.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

// Consumes every key except HOME and POWER
public final class HomePowerKeyFilter implements View.OnKeyListener {
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_POWER) {
			return false;
		} else {
			return true;
		}
	}
}
