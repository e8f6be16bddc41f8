/*
 * Opens a wheel over the extension_list strings and passes the chosen position to the listener.
 * Like the age button, it keeps the open dialog in its field and never changes its own text.
 */
package com.velveria.tdlink.bp.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.velveria.tdlink.bp.R;

/**
 * Button showing the meter user whose records are imported; a tap opens a wheel of extension_list,
 * and OK hands the picked index to the listener.
 */
public class ExtensionWheelButton extends Button implements View.OnClickListener {
    public Dialog dialog;
    public OnResultListener onResultListener;

    public ExtensionWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setOnResultListener(OnResultListener listener) {
        this.onResultListener = listener;
    }

    @Override
    public void onClick(View view) {
        String[] extensions = getResources().getStringArray(R.array.extension_list);
        // The wheel starts at the user the button shows.
        NumberPicker picker = WheelDialog.names(getContext(), extensions, extensions.length, getText());
        this.dialog = WheelDialog.show(getContext(), picker, new WheelDialog.OnPick() {
            @Override
            public void onPick(int value) {
                if (onResultListener != null) {
                    onResultListener.onResult(ExtensionWheelButton.this, value);
                }
            }
        });
    }

    public interface OnResultListener {
        /**
         * index is the position in extension_list, or -1 when nothing was picked.
         */
        void onResult(ExtensionWheelButton button, int index);
    }
}
