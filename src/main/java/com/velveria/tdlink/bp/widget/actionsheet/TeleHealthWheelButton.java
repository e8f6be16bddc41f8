/*
 * Shows a telehealth choice in a text field that acts as a button while it cannot take focus. Each
 * tap reads the locale-filtered site list from ConfigStore and builds the wheel names with the
 * custom entry last. It then passes the chosen index to the listener, which decides what the field
 * shows next.
 */
package com.velveria.tdlink.bp.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.widget.edittext.AEditText;

import app.data.ConfigStore;
import app.model.Attachment;
import app.util.DatabaseHelper;

import java.util.ArrayList;

/**
 * Field showing the telehealth site name or a typed URL. While it is not editable, a tap opens a
 * wheel of the site names followed by a custom entry; OK hands the picked index to the listener,
 * and the index one past the last site stands for the custom entry.
 */
public class TeleHealthWheelButton extends AEditText implements View.OnClickListener {
    public Dialog dialog;
    public OnResultListener onResultListener;

    public TeleHealthWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both focus flags are cleared so that a tap reaches onClick instead of opening the
        // keyboard. Making the field focusable turns it into a plain text input.
        setFocusable(false);
        setFocusableInTouchMode(false);
        setOnClickListener(this);
    }

    public void setOnResultListener(OnResultListener listener) {
        this.onResultListener = listener;
    }

    @Override
    public void onClick(View view) {
        // A focusable field is in typing mode, so the tap is left to the text input and no wheel
        // opens.
        if (isFocusable()) {
            return;
        }
        ArrayList<Attachment> sites = ConfigStore.getInstance(DatabaseHelper.getInstance(getContext()).getWritableDatabase(), false).filterByLocale(getContext());
        String[] names = new String[sites.size() + 1];
        for (int i = 0; i < sites.size(); i++) {
            names[i] = sites.get(i).key;
        }
        names[sites.size()] = getResources().getString(R.string.setting_custom_url);
        // The wheel starts at the site the field shows.
        NumberPicker picker = WheelDialog.names(getContext(), names, sites.size(), getText());
        this.dialog = WheelDialog.show(getContext(), picker, new WheelDialog.OnPick() {
            @Override
            public void onPick(int value) {
                if (onResultListener != null) {
                    onResultListener.onResult(TeleHealthWheelButton.this, value);
                }
            }
        });
    }

    public interface OnResultListener {
        /**
         * index is a site's position, the number of sites for the custom entry, or -1 when nothing
         * was picked.
         */
        void onResult(TeleHealthWheelButton button, int index);
    }
}
