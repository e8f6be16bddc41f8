/*
 * Both widths are read when it runs, so the curve and its scroll view must be laid out first; x is
 * how far the curve overhangs the viewport.
 */
package app.ui;

/**
 * Posted once the wave dialog is set up: scrolls the measurement curve to its end and redraws the
 * wave with its points.
 */
public final class WaveRefreshTask implements Runnable {
    public final WaveDetailFragment fragment;

    public WaveRefreshTask(WaveDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        int x = fragment.measureView.getWidth() - fragment.chartScrollView.getWidth();
        fragment.chartScrollView.smoothScrollTo(x, 0);
        fragment.waveView.invalidate();
    }
}
