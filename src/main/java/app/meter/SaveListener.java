/*
 * Handles the Save button of the meter screen's alert. It copies the fragment's paired meter names
 * and addresses into preferences, then refreshes the fragment's snapshot and reports the choice
 * back to it.
 */
package app.meter;

import android.content.DialogInterface;

import app.util.PreferenceStore;

import com.velveria.tdlink.bp.R;

public final class SaveListener implements DialogInterface.OnClickListener
{
    public final MeterSettingsFragment fragment;

    public SaveListener(MeterSettingsFragment fragment)
    {
        this.fragment = fragment;
    }

    /**
     * Writes all ten slots, an empty string for a free one, takes a new snapshot and leaves.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Keys are the full preference names, so pairedNames and pairedAddresses must be keyed the
        // same way for a slot to be found.
        for (int i = 0; i < 10; i++)
        {
            String nameKey = "BLE_PAIRED_METER_NAME_" + i;
            String addressKey = "BLE_PAIRED_METER_ADDR_" + i;
            PreferenceStore.putPreference(fragment.c(), nameKey, fragment.pairedNames.get(nameKey));
            PreferenceStore.putPreference(fragment.c(), addressKey, fragment.pairedAddresses.get(addressKey));
        }
        // The snapshot is taken only after all twenty writes, so it matches what was stored.
        fragment.snapshotPairedMaps();
        fragment.onDialogButton(2, R.string.common_yes, null);
    }
}
