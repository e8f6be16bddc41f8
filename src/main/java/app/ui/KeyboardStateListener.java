/*
 * Ignores keyboard state changes, because onKeyboardStateChanged has an empty body.
 */
package app.ui;

import com.velveria.tdlink.bp.view.KeyboardAwareRelativeLayout;

public final class KeyboardStateListener implements KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener {
   @Override
   public final void onKeyboardStateChanged() {
   }
}
