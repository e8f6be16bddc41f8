/*
 * Applies a barcode scan result to the meter list of the Setting screen, 500 ms after
 * TDLinkActivity.onActivityResult receives it. The Intent's SCAN_RESULT text must be exactly 12
 * characters; it is split into colon-separated pairs and stored as both the name and the address
 * of a new paired meter, under keys numbered by pairedCount, and then the list is refreshed. The
 * Setting fragment shows the meter fragment again afterwards, whether or not anything was added.
 */
package com.velveria.tdlink.bp;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.e_2;
import android.support.v4.app.i_2;
import android.text.TextUtils;

import app.meter.MeterSettingsFragment;
import app.ui.SettingFragment;

public final class ScanResultRunnable implements Runnable {

    public final e_2 fragment;
    public final int resultCode;
    public final Intent data;

    public ScanResultRunnable(e_2 fragment, int requestCode, int resultCode, Intent data) {
        this.fragment = fragment;
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public final void run() {
        // fragment must be the SettingFragment; when it has no meter dialog fragment, nothing
        // happens at all.
        SettingFragment sf = (SettingFragment) fragment;
        MeterSettingsFragment msf = sf.meterDialogFragment;
        if (msf != null) {
            if (resultCode == Activity.RESULT_OK) {
                msf.initialized = true;
                String macAddr = data.getStringExtra("SCAN_RESULT");
                // Text containing back, and text that is not exactly 12 characters long, is left
                // alone, though initialized has already been set.
                if (!macAddr.contains("back")) {
                    if (macAddr.length() == 12) {
                        // insert a colon between every two hex digits
                        StringBuilder buf = new StringBuilder();

                        // Example: A1B2C3D4E5F6 gives six two-character pairs, each followed by a
                        // colon, so A1:B2:C3:D4:E5:F6: loses its trailing colon below.
                        int idx = 0;
                        while (idx < macAddr.length()) {
                            buf.append(macAddr.substring(idx, idx + 2));
                            buf.append(":");
                            idx = idx + 2;
                        }
                        buf.deleteCharAt(buf.length() - 1);

                        macAddr = buf.toString();
                        if (!TextUtils.isEmpty(macAddr)) {
                            StringBuilder macNameBuf = new StringBuilder("BLE_PAIRED_METER_NAME_");
                            String macNameKey = i_2.appendNumber(msf.pairedCount, macNameBuf);
                            StringBuilder macAddressBuf = new StringBuilder("BLE_PAIRED_METER_ADDR_");
                            String macAddressKey = i_2.appendNumber(msf.pairedCount, macAddressBuf);

                            // An address that is already paired is skipped, so pairedCount grows
                            // only for new meters; both keys are built before this check.
                            if (!msf.pairedAddresses.containsValue(macAddr)) {
                                msf.pairedNames.put(macNameKey, macAddr);
                                msf.pairedAddresses.put(macAddressKey, macAddr);
                                msf.pairedCount++;
                                msf.refreshAdapter();
                                msf.updateListLayout();
                            }
                        }


                    }

                }

            }
            sf.showMeterFragment();
        }
    }
}
