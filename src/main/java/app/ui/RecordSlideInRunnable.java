/*
 * Moves the action sheet into place through its layout params, makes it visible, then starts one
 * 800ms slide that plays back out, with RecordSlideAnimationListener hiding the sheet at the end.
 * Both the top margin and the slide distance come from the sheet's current height.
 */
package app.ui;

import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import java.util.HashMap;

import app.util.UiUtils;

/** Places the action sheet at the bottom of the screen and slides it in and back out. */
public final class RecordSlideInRunnable implements Runnable {
    public final RecordFragment host;

    public RecordSlideInRunnable(RecordFragment hostFragment) {
        host = hostFragment;
    }

    @Override
    public final void run() {
        RecordFragment fragment = host;
        // Skips the whole slide when c() is null, since every size lookup below needs it.
        if (fragment.c() != null) {
            // Both dp lengths are turned into pixels and rounded, so they subtract as whole
            // numbers from SCREEN_HEIGHT.
            HashMap<String, Integer> screenSize = UiUtils.getScreenSize(fragment.c());
            int actionhUpdateHeight = Math.round(UiUtils.toPixels(48, TypedValue.COMPLEX_UNIT_DIP, fragment.c()));
            int actionSheetBottomMargin = Math.round(UiUtils.toPixels(25, TypedValue.COMPLEX_UNIT_DIP, fragment.c()));
            // Puts the sheet's bottom edge 73dp above the screen bottom. Example: a 1920px screen,
            // 48dp as 96px, 25dp as 50px and a 300px sheet give a top margin of 1474.
            int topMargin = screenSize.get("SCREEN_HEIGHT") - actionhUpdateHeight - actionSheetBottomMargin - fragment.actionSheet.getHeight();
            // The sheet's parent must be a RelativeLayout, because the cast fails for any other
            // params.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fragment.actionSheet.getLayoutParams();
            layoutParams.topMargin = topMargin;
            fragment.actionSheet.setLayoutParams(layoutParams);
            // The sheet is made visible before the animation starts, so the slide shows from its
            // first frame.
            fragment.actionSheet.setVisibility(View.VISIBLE);

            View v = fragment.actionSheet;
            // A sheet not yet laid out has height 0, which gives no slide distance and a top
            // margin that leaves out the sheet.
            int offset = v.getHeight();
            // Starts one sheet-height below its final spot and rises to it.
            Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, offset, Animation.ABSOLUTE, 0);
            animation.setDuration(800);
            // Starts slow and speeds up toward the final spot.
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setStartOffset(0);
            // One repeat in REVERSE mode plays the slide back out, so the sheet leaves after
            // 1600ms plus the listener's pause.
            animation.setRepeatCount(1);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setAnimationListener(new RecordSlideAnimationListener(fragment));
            v.startAnimation(animation);
        }
    }
}
