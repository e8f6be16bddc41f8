package app.ui;

import android.os.Handler;

/**
 * Switches the pulse text's alpha between zero and non-zero, then reschedules itself with a new
 * instance every 500 ms while the pulse text is on screen, so it stops once the page's view is
 * gone (its page removed, the tab left or the screen closed).
 */
public final class PulseBlinkRunnable implements Runnable {
    public final RecordFragment fragment;

    public PulseBlinkRunnable(RecordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.pulseText.setAlpha(this.fragment.pulseText.getAlpha() == 0.0F ? 255.0F : 0.0F);
        if (this.fragment.pulseText.isAttachedToWindow()) {
            new Handler().postDelayed(new PulseBlinkRunnable(this.fragment), 500L);
        }
    }
}
