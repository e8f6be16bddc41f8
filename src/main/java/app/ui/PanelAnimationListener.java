/*
 * Animation end listener that finishes a panel swap on a TrendFragment when the record image's
 * animation ends. It either narrows the record image to the bar image's width or restores FIT_XY
 * scaling, and it sets the trend layout's right padding to match. One second later it reports the
 * record view width to the chart, calls TrendFragment.updateChartWidth and sets chartReady to 1.
 */
package app.ui;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public final class PanelAnimationListener implements Animation.AnimationListener {
    public final TrendFragment fragment;
    public final boolean resize;
    public final View view;

    public PanelAnimationListener(TrendFragment fragment, View view, boolean resize) {
        this.fragment = fragment;
        this.view = view;
        this.resize = resize;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // Ends of animations on any other view are ignored.
        if (this.view.getId() == this.fragment.mRecordImage.getId()) {
            // Narrowing case: for example, a 600 px image and a 200 px bar give a 200 px image,
            // 200 px right padding and MATRIX scaling.
            if (this.resize && this.fragment.mRecordImage.getWidth() != this.fragment.recordBarImage.getWidth()) {
                RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) this.fragment.mRecordImage.getLayoutParams();
                imageParams.width = this.fragment.recordBarImage.getWidth();
                this.fragment.mRecordImage.setLayoutParams(imageParams);
                this.fragment.mTrendLayout.setPadding(0, 0, this.fragment.recordBarImage.getWidth(), 0);
                this.fragment.mRecordImage.setScaleType(ImageView.ScaleType.MATRIX);
                // The chart width is pushed one second later, using the bar's width at that
                // moment.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        fragment.trendChart.setRecordViewWidth(PanelAnimationListener.this.fragment.recordBarImage.getWidth());
                        TrendFragment.updateChartWidth(PanelAnimationListener.this.fragment);
                        PanelAnimationListener.this.fragment.chartReady = 1;
                    }
                }, 1000L);
                return;
            }
            // Resizing was asked for but the widths already match, so nothing changes and
            // chartReady keeps its value.
            if (this.resize) {
                return;
            }
            // Restore case: the saved paddingRight comes back and FIT_XY stretches the image over
            // its current width.
            this.fragment.mTrendLayout.setPadding(0, 0, this.fragment.paddingRight, 0);
            this.fragment.mRecordImage.setScaleType(ImageView.ScaleType.FIT_XY);
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    fragment.trendChart.setRecordViewWidth(PanelAnimationListener.this.fragment.mRecordImage.getWidth());
                    TrendFragment.updateChartWidth(PanelAnimationListener.this.fragment);
                    PanelAnimationListener.this.fragment.chartReady = 1;
                }
            }, 1000L);
        }

    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
