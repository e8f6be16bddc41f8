package app.ui;

import android.view.View;
import android.view.animation.Animation;

/**
 * The Class SlideAnimationListener.
 */
public final class SlideAnimationListener implements Animation.AnimationListener {

    /** The target. */
    public final AnalysisFragment target;

    /**
	 * Instantiates a new slide animation listener.
	 * @param target            the target 
	 */
    public SlideAnimationListener(AnalysisFragment target) {
        this.target = target;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Runs after the reverse pass, so the sheet is hidden once it has slid back down.
        target.actionSheet.setVisibility(View.INVISIBLE);
    }// onAnimationEnd

    @Override
    public void onAnimationRepeat(Animation animation) {
        // Holds the sheet in view for a second before the reverse pass, without blocking the UI
        animation.setStartOffset(1000);
    }

}// SlideAnimationListener
