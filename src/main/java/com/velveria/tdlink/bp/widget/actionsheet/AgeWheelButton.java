/*
 * Turns a tap into a WheelDialog with a wheel of ages from 1 to 120. The chosen value goes only to
 * the listener, and the button never changes its own text.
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
 * Button showing an age; a tap opens a wheel of ages, and OK hands the picked age to the listener.
 */
public class AgeWheelButton extends Button implements View.OnClickListener {
    public Dialog dialog;
    public OnResultListener onResultListener;

    public AgeWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setOnResultListener(OnResultListener listener) {
        this.onResultListener = listener;
    }

    @Override
    public void onClick(View view) {
        final NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(1);
        picker.setMaxValue(120);
        // The wheel starts at the age the button shows.
        picker.setValue(Integer.parseInt(getText().toString()));
        // The dialog is kept in the public dialog field, and each tap replaces it with a new one.
        // Cancel calls nothing, and OK does nothing when no listener is set.
        this.dialog = WheelDialog.show(getContext(), picker, new WheelDialog.OnPick() {
            @Override
            public void onPick(int value) {
                if (onResultListener != null) {
                    onResultListener.onResult(AgeWheelButton.this, value);
                }
            }
        });
    }

    public interface OnResultListener {
        void onResult(AgeWheelButton button, int age);
    }
}
