/*
 * Dialog click listener that does nothing: its listener field is final and null, so onClick never
 * forwards a click.
 */
package app.util;

import android.content.DialogInterface;

public final class EmptyClickListener implements DialogInterface.OnClickListener {
    public final DialogInterface.OnClickListener listener = null;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.listener != null) {
            this.listener.onClick(dialog, which);
        }
    }
}
