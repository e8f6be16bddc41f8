/*
 * Shows AnalysisFragment's actionSheet with its bottom 73 dp (48 + 25) above the screen height and
 * slides it up and back down once; SlideAnimationListener hides it at the end. The sheet must
 * already be laid out, because its height sets both position and distance.
 */
package app.ui;

import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import app.util.UiUtils;

import java.util.HashMap;

/**
 * The Class SlideInRunnable.
 */
public final class SlideInRunnable implements Runnable {

    /** The target. */
    public final AnalysisFragment target;

    /**
	 * Instantiates a new slide in runnable.
	 * @param target     the target 
	 */
    public SlideInRunnable(AnalysisFragment target) {
        this.target = target;
    }

    @Override
    public void run() {
        if (target.c() == null)
            return;
        HashMap screen = UiUtils.getScreenSize(target.c());
        int upperlineHeight = Math.round(UiUtils.toPixels(48.0f, TypedValue.COMPLEX_UNIT_DIP, target.c()));
        int lowerlineHeight = Math.round(UiUtils.toPixels(25.0f, TypedValue.COMPLEX_UNIT_DIP, target.c()));
        int startHeight = (Integer) screen.get("SCREEN_HEIGHT");
        // A 1920 px screen at density 3 gives 144 and 75 px, so a 300 px sheet gets topMargin 1920
        // - 144 - 75 - 300 = 1401.
        int startY = startHeight - upperlineHeight - lowerlineHeight - target.actionSheet.getHeight();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)target.actionSheet.getLayoutParams();
        params.topMargin = startY;
        target.actionSheet.setLayoutParams(params);
        target.actionSheet.setVisibility(View.VISIBLE);
        // Y moves from one sheet-height below to 0 while X stays put.
        Animation slide = new TranslateAnimation( Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF,0.0f, Animation.ABSOLUTE,target.actionSheet.getHeight(), Animation.ABSOLUTE,0);
        slide.setDuration(800); 
        slide.setInterpolator(new AccelerateInterpolator());
        slide.setStartOffset(0);
        // A repeat count of 1 in REVERSE mode plays the slide up, then back down, at 800 ms each.
        slide.setRepeatCount(1);
        slide.setRepeatMode(Animation.REVERSE);
        slide.setAnimationListener(new SlideAnimationListener(target));
        target.actionSheet.startAnimation(slide);
    }// run

}// SlideInRunnable
