/*
 * Holds the wheel code shared by the action-sheet buttons. names builds a picker over strings, and
 * show wraps any picker in a themed AlertDialog and shows it.
 */
package com.velveria.tdlink.bp.widget.actionsheet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import com.velveria.tdlink.bp.R;

/**
 * The wheel dialog the action-sheet buttons open: a NumberPicker with OK, which hands the picked
 * value on, and Cancel.
 */
final class WheelDialog {
    private WheelDialog() {
    }

    /** What OK does with the picked value. */
    interface OnPick {
        void onPick(int value);
    }

    /** A wheel of the names, starting at the last of the first count names that is the shown text. */
    static NumberPicker names(Context context, String[] names, int count, CharSequence shown) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        // The range is set from the array length, so setDisplayedValues receives exactly one label
        // per value. An empty array makes setMaxValue(-1) throw IllegalArgumentException.
        picker.setMaxValue(names.length - 1);
        picker.setDisplayedValues(names);
        for (int i = 0; i < count; i++) {
            if (names[i].contentEquals(shown)) {
                picker.setValue(i);
            }
        }
        return picker;
    }

    static Dialog show(Context context, final NumberPicker picker, final OnPick onPick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppThemeSystem);
        builder.setView(picker).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // The value is read when OK is pressed, so it is wherever the user left the wheel.
                // Cancel has no listener and only closes the dialog.
                onPick.onPick(picker.getValue());
            }
        }).setNegativeButton(R.string.common_cancel, null);
        return builder.show();
    }
}
