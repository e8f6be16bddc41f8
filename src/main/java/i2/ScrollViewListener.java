/*
 * HScrollView calls it after the scroll view has applied the new position.
 */
package i2;

import com.velveria.tdlink.bp.view.HScrollView;

/**
 * Told each time an HScrollView scrolls, with the new and the old scroll position.
 */
public interface ScrollViewListener {
    void onScrollChanged(HScrollView scrollView, int x, int y, int oldx, int oldy);
}
