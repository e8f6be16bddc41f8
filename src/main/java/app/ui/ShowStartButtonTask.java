/*
 * Shows the start button when run; nothing happens if the button is not yet bound, and an
 * exception from setVisibility is caught and ignored.
 */
package app.ui;

import android.view.View;

public final class ShowStartButtonTask implements Runnable {
   public final HomeDialogFragment fragment;

   public ShowStartButtonTask(HomeDialogFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void run() {
      if (this.fragment.startButton != null) {
         try {
            this.fragment.startButton.setVisibility(View.VISIBLE);
         } catch (Exception e) {
            ;
         }
      }

   }
}
