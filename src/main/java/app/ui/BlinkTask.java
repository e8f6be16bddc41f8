package app.ui;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

/**
 * Flips lightImage between visible (0) and invisible (4), then posts a new task 500 ms later
 * while the dialog is still added.
 */
public final class BlinkTask implements Runnable {
   public final HomeDialogFragment fragment;

   public BlinkTask(HomeDialogFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void run() {
      ImageView lightImage = this.fragment.lightImage;
      boolean visible;
      if (lightImage.getVisibility() == View.VISIBLE) {
         visible = true;
      } else {
         visible = false;
      }

      lightImage.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
      if (this.fragment.n()) {
         (new Handler()).postDelayed(new BlinkTask(this.fragment), 500L);
      }
   }
}
