/*
 * Attached by RecordSlideInRunnable, it reaches the sheet through the fragment's actionSheet
 * field. With one reverse repeat, onAnimationEnd comes only after the slide back out.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the action sheet once the slide-in and slide-out passes have both finished.
 */
public final class RecordSlideAnimationListener implements Animation.AnimationListener {
    public final RecordFragment host;

    public RecordSlideAnimationListener(RecordFragment hostFragment) {
        host = hostFragment;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // INVISIBLE, not GONE, so the sheet keeps its place in the layout.
        host.actionSheet.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
        // Keep the sheet shown for a moment before it slides back out, without blocking the UI
        animation.setStartOffset(1000L);
    }

    /**
     * Nothing to do here: the runnable makes the sheet visible before it starts the animation.
     */
    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
