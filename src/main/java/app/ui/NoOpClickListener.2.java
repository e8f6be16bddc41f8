package app.ui;

import android.view.View;

/**
 * Click listener that does nothing.
 */
public final class NoOpClickListener implements View.OnClickListener {
    /**
     * Having a listener makes the view clickable, so its taps do not reach the views underneath.
     */
    @Override
    public void onClick(View view) {
        // no op
    }
}
