/*
 * Dialog click listener that hands every click, whichever button was pressed, back to the settings
 * fragment as button code 2 with the common "no" text and no extra data.
 */
package app.meter;

import android.content.DialogInterface;

import com.velveria.tdlink.bp.R;

public final class BackListener implements DialogInterface.OnClickListener
{
    public final MeterSettingsFragment fragment;

    public BackListener(MeterSettingsFragment fragment)
    {
        this.fragment = fragment;
    }

    /**
     * Leaves without saving; the preferences keep the slots they had.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        fragment.onDialogButton(2, R.string.common_no, null);
    }
}
