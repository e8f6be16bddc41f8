/*
 * Has no fields and does nothing when clicked, so one instance can serve as the No button of any
 * dialog.
 */
package app.ui;

import android.content.DialogInterface;

/**
 * Handler for the "No" button of the delete confirmation. The alert closes by itself, so nothing
 * else is needed.
 */
public final class DeleteNoClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
