/*
 * Shows the right end of the single record's measure view in its scroll view; both need their
 * laid-out widths.
 */
package app.ui;

public final class SingleRecordScrollRunnable implements Runnable {
	public final RecordSingleFragment fragment;

	public SingleRecordScrollRunnable(RecordSingleFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		// Scrolls to the right end: content 1200 wide in a viewport of 800 gives x = 400.
		int x = this.fragment.measureView.getWidth() - this.fragment.scrollView.getWidth();
		this.fragment.scrollView.smoothScrollTo(x, 0);
	}
}
