package com.velveria.tdlink.bp.widget.actionsheet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
        final NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(0);
        picker.setMaxValue(extensions.length - 1);
        picker.setDisplayedValues(extensions);
        // The wheel starts at the user the button shows.
        for (int i = 0; i < extensions.length; i++) {
            if (extensions[i].contentEquals(getText())) {
                picker.setValue(i);
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppThemeSystem);
        builder.setView(picker).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (onResultListener != null) {
                    onResultListener.onResult(ExtensionWheelButton.this, picker.getValue());
                }
            }
        }).setNegativeButton(R.string.common_cancel, null);
        this.dialog = builder.show();
    }

    public interface OnResultListener {
        /**
         * index is the position in extension_list, or -1 when nothing was picked.
         */
        void onResult(ExtensionWheelButton button, int index);
    }
}
