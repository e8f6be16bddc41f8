/*
 * Hooks onKeyPreIme, which sees keys before the input method does, and reports releases of the
 * back key to a single listener.
 */
package com.velveria.tdlink.bp.widget.edittext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that tells its listener when the keyboard is closed with the back key.
 */
public class AEditText extends EditText {
    public OnEditTextImeBackListener imeBackListener;

    public AEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEditTextImeBackListener(OnEditTextImeBackListener listener) {
        this.imeBackListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release fires, so one press notifies once. super still handles the key and its
        // result is returned, so the keyboard closes as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && this.imeBackListener != null) {
            this.imeBackListener.onImeBack(this);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public interface OnEditTextImeBackListener {
        void onImeBack(AEditText editText);
    }
}
