/*
 * Reacts only in onSizeChanged: after the first layout, each change of height calls the single
 * listener. The listener is given no sizes, so it must look up the new state itself.
 */
package com.velveria.tdlink.bp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that tells its listener when the soft keyboard opens or closes, seen as a
 * change of its own height.
 */
public class KeyboardAwareRelativeLayout extends RelativeLayout {
    public OnKeyboardStateChangedListener keyboardListener;

    public KeyboardAwareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setOnKeyboardStateChangedListener(OnKeyboardStateChangedListener listener) {
        keyboardListener = listener;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first layout (old height 0) is no keyboard change.
        if (oldh != 0 && h != oldh && keyboardListener != null) {
            keyboardListener.onKeyboardStateChanged();
        }
    }

    public interface OnKeyboardStateChangedListener {
        void onKeyboardStateChanged();
    }
}
