/*
 * Runs on the UI thread after each change to foundDevices. The first time, it creates and shows a
 * DeviceSearchDialog wired to the fragment; every time, it hands the dialog the current list.
 */
package app.meter;

import app.meter.bluetooth.DeviceSearchDialog;

public final class SearchResultRunnable implements Runnable
{
    public final MeterSettingsFragment fragment;

    public SearchResultRunnable(MeterSettingsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void run()
    {
        // A new dialog is created only after onSelectDevice or B() has cleared the reference.
        if (fragment.searchDialog == null)
        {
            fragment.c();
            DeviceSearchDialog dialog = new DeviceSearchDialog();
            dialog.listener = fragment.searchDialogListener;
            fragment.searchDialog = dialog;
            dialog.V(false);
            fragment.searchDialog.deviceListener = fragment;
            fragment.searchDialog.X(fragment.r, "SearchMeterDialog");
        }
        
        fragment.searchDialog.updateDevices(fragment.foundDevices);
    }
}
