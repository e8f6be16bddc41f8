/*
 * Forwards every scroll change of a HorizontalScrollView to at most one ScrollViewListener;
 * calling the setter again replaces the earlier listener.
 */
package com.velveria.tdlink.bp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import i2.ScrollViewListener;

/**
 * A HorizontalScrollView that tells its listener of every scroll.
 */
public class HScrollView extends HorizontalScrollView {
    public ScrollViewListener scrollViewListener;

    public HScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setScrollViewListener(ScrollViewListener listener) {
        scrollViewListener = listener;
    }

    @Override
    public final void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The super call runs first, so the listener sees the view already at x, y. With no
        // listener set, the view scrolls like a plain HorizontalScrollView.
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
