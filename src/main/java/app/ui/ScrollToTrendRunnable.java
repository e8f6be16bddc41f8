/*
 * Smoothly scrolls the trend fragment's scroll view to the chart's target x, rounded to whole
 * pixels, at y 0.
 */
package app.ui;

public final class ScrollToTrendRunnable implements Runnable {
	public final TrendFragment fragment;
	
	public ScrollToTrendRunnable(TrendFragment instance){
		fragment = instance;
	}
	@Override
	public void run() {
		int x = Math.round(fragment.trendChart.getScrollToX());		
		fragment.scrollView.smoothScrollTo(x, 0);
	}
}
