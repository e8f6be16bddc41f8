/*
 * Smoothly scrolls the host's trend scroll view to its right end: the x position is the chart
 * width minus the visible width, and y stays 0.
 */
package app.ui;

public final class ScrollRunnable implements Runnable {
    public final RecordFragment host;

    public ScrollRunnable(RecordFragment hostFragment) {
        host = hostFragment;
    }

    @Override
    public final void run() {
        int x = host.trendChart.getWidth() - host.trendScrollView.getWidth();
        int y = 0;
        host.trendScrollView.smoothScrollTo(x, y);
    }
}
