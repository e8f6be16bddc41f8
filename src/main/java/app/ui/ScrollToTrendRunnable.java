package app.ui;

public final class ScrollToTrendRunnable implements Runnable {
	public final TrendFragment mInstance;
	
	public ScrollToTrendRunnable(TrendFragment instance){
		mInstance = instance;
	}
	@Override
	public void run() {
		// The chart gives its offset as a float; it is rounded to whole pixels for the scroll.
		int x = Math.round(mInstance.trendChart.getScrollToX());		
		mInstance.scrollView.smoothScrollTo(x, 0);
	}
}
