package app.ui;

import com.velveria.tdlink.bp.view.KeyboardAwareRelativeLayout;

/**
 * Listener for when the keyboard is shown and hidden.
 */
public final class KeyboardListener
        implements KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener {

    /**
     * Keyboard changes are deliberately ignored.
     */
    @Override
    public void onKeyboardStateChanged() {


    }
}
