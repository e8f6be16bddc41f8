/*
 * Handles the Cancel button of the meter screen's save alert. It keeps a reference to its
 * MeterSettingsFragment but never calls it.
 */
package app.meter;

import android.content.DialogInterface;

public final class CancelListener implements DialogInterface.OnClickListener
{
    public final MeterSettingsFragment fragment;

    public CancelListener(MeterSettingsFragment fragment)
    {
        this.fragment = fragment;
    }

    /**
     * Stays on the meter screen with the edits kept; the alert closes itself.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
    }
}
