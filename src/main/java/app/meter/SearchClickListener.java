/*
 * Handles taps on the search button. It gates the search on the Bluetooth permissions, the
 * Bluetooth state and TDLinkActivity.locationState, then either starts a BLE search limited to ten
 * seconds or stops the current one. Starting sets the tag to "1", shows the progress bar, clears
 * foundDevices, schedules SearchTimeoutRunnable and turns on bleScanner. Stopping goes through
 * MeterSettingsFragment.stopSearch.
 */
package app.meter;

import android.bluetooth.BluetoothAdapter;
import android.location.LocationManager;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.TDLinkActivity;

public final class SearchClickListener implements View.OnClickListener
{
    public final MeterSettingsFragment fragment;

    public SearchClickListener(MeterSettingsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view)
    {
        TDLinkActivity activity = (TDLinkActivity)fragment.c();
        // Missing permissions end the tap after requesting both the scan and connect permissions
        // with request code 3.
        if (activity != null && !activity.hasBluetoothPermissions())
        {
            activity.requestPermissions(new String[] {"android.permission.BLUETOOTH_SCAN",
                    "android.permission.BLUETOOTH_CONNECT"}, 3);
            return;
        }

        if (BluetoothAdapter.getDefaultAdapter() != null)
        {
            // A disabled adapter sends message 0 to mainHandler unless an enable request is
            // already pending; the tap continues either way.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled() && !activity.enableRequestPending)
                activity.mainHandler.sendEmptyMessage(0);

            LocationManager locationManager = (LocationManager)activity.getSystemService("location");
            boolean gpsEnabled = false;
            try
            {
                gpsEnabled = locationManager.isProviderEnabled("gps");
            }
            catch (Exception e)
            {
                // provider state unavailable, treat as disabled
            }
            boolean networkEnabled = false;
            try
            {
                networkEnabled = locationManager.isProviderEnabled("network");
            }
            catch (Exception e)
            {
                // provider state unavailable, treat as disabled
            }

            // Location settings are offered unless both the GPS and network providers are on, and
            // only when locationState is not 1.
            if (!(gpsEnabled && networkEnabled))
            {
                int type = TDLinkActivity.locationState;
                if (type == 2 || type != 1)
                    activity.showLocationSettings();
            }
        }

        int type = TDLinkActivity.locationState;
        // Scanning happens only when locationState is 1. The tap starts or stops the search
        // depending on the button tag.
        if (type != 2 && type == 1)
        {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            // With locationState 1 but no adapter, or an adapter that is off, only a short toast
            // is shown.
            if (defaultAdapter != null && defaultAdapter.isEnabled())
            {
                // Tag "0" means idle, so the tap starts a search; any other tag stops it.
                if (fragment.searchButton.getTag().toString().equals("0"))
                {
                    if (!activity.hasBluetoothPermissions())
                    {
                        activity.requestPermissions(new String[] {"android.permission.BLUETOOTH_SCAN",
                                "android.permission.BLUETOOTH_CONNECT"}, 3);
                        return;
                    }
                    fragment.searchButton.setTag("1");
                    fragment.searchButton.setText(R.string.setting_meter_stop);
                    fragment.searchProgress.setVisibility(View.VISIBLE);

                    // Old results are dropped, so each search lists only the devices seen during
                    // that search.
                    if (fragment.foundDevices.size() > 0)
                        fragment.foundDevices.clear();
                    // After 10000 ms the timeout checks the dialog and may stop the search. It is
                    // posted before the scanner starts.
                    new Handler().postDelayed(new SearchTimeoutRunnable(this), 10000L);

                    if (fragment.bleScanner != null)
                        fragment.bleScanner.setScanning(true);
                }
                else
                {
                    fragment.stopSearch();
                }
            }
            else
            {
                Toast.makeText(fragment.s == null ? null : fragment.s.b, "Bluetooth is turning off", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
