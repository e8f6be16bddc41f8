/*
 * Passes dialog clicks on to a wrapped listener, which may be null.
 */
package app.util;

import android.content.DialogInterface;

public final class ChainedClickListener implements DialogInterface.OnClickListener {
    public final DialogInterface.OnClickListener listener;

    public ChainedClickListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // A null listener makes each click a no-op instead of throwing.
        if (this.listener != null) {
            this.listener.onClick(dialog, which);
        }
    }
}
