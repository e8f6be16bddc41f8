package app.ui;

import android.view.View;

/**
 * Has an empty body, so a tap on the start button runs nothing here.
 */
public final class StartClickListener implements View.OnClickListener {
   @Override
   public final void onClick(View view) {
   }
}
