/*
 * Runnable that starts one swap between the record panel and the bar image on a TrendFragment. The
 * current widths choose the direction, and three views are animated with the same parameters from
 * TrendFragment.createSlideAnimation.
 */
package app.ui;

import android.widget.ImageView;
import android.widget.RelativeLayout;

public final class PanelSwapRunnable implements Runnable {
    public final TrendFragment fragment;

    public PanelSwapRunnable(TrendFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Differing widths select fade-out (alpha 1 to 0, offset 0 to the gap); equal widths
        // select the reverse.
        boolean singleCard = this.fragment.mRecordImage.getWidth() != this.fragment.recordBarImage.getWidth();
        ImageView target = this.fragment.mRecordImage;
        float startAlpha = singleCard ? 1.0F : 0.0F;
        float endAlpha = singleCard ? 0.0F : 1.0F;
        // The gap is mRecordImageWidth minus the bar width, for example 600 − 200 = 400 px.
        int startXOffset = singleCard ? 0 : this.fragment.mRecordImageWidth - this.fragment.recordBarImage.getWidth();
        int endXOffset = singleCard ? this.fragment.mRecordImageWidth - this.fragment.recordBarImage.getWidth() : 0;
        boolean removePixels = singleCard;
        // Before fading back in, the image gets its stored mRecordImageWidth back, so it animates
        // at that width.
        if (!singleCard) {
            RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) this.fragment.mRecordImage.getLayoutParams();
            imageParams.width = this.fragment.mRecordImageWidth;
            this.fragment.mRecordImage.setLayoutParams(imageParams);
        }
        this.fragment.mRecordLayout.startAnimation(TrendFragment.createSlideAnimation(this.fragment, this.fragment.mRecordLayout, startAlpha, endAlpha, startXOffset, endXOffset, removePixels));
        this.fragment.mRecordImage.startAnimation(TrendFragment.createSlideAnimation(this.fragment, this.fragment.mRecordImage, startAlpha, endAlpha, startXOffset, endXOffset, removePixels));
        this.fragment.recordBarImage.startAnimation(TrendFragment.createSlideAnimation(this.fragment, target, startAlpha, endAlpha, startXOffset, endXOffset, removePixels));
    }
}
