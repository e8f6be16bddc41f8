/*
 * A dialog button handler whose only effect is clearing the owner's navigatingAway flag. It does
 * not dismiss the dialog itself.
 */
package app.ui;

import android.content.DialogInterface;

/**
 * Cancel in the save dialog: the user stays on the settings, and navigatingAway is cleared so the
 * next Back or tab switch asks again.
 */
public final class CancelClickListener implements DialogInterface.OnClickListener {
    public final SettingFragment owner;

    public CancelClickListener(SettingFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.owner.navigatingAway = false;
    }
}
