package app.ui;

import android.content.DialogInterface;

/**
 * Does nothing for any button; both arguments are ignored.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {
   @Override
   public final void onClick(DialogInterface dialog, int which) {
   }
}
