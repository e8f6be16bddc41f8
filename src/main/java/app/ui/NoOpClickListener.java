package app.ui;

import android.content.DialogInterface;
import android.view.View;

/**
 * Does nothing for any button; both arguments are ignored.
 * Click listener that does nothing.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener, View.OnClickListener {
   @Override
   public final void onClick(DialogInterface dialog, int which) {
   }

    /**
     * Having a listener makes the view clickable, so its taps do not reach the views underneath.
     */
    @Override
    public void onClick(View view) {
        // no op
    }
}
