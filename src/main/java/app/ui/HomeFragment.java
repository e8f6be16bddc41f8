/*
 * s inflates the home layout, keeps the name text and both buttons, and wires the two buttons to
 * one shared listener; A then fills the name from the activity's monitor service link. The
 * listener routes by view id: import hands off to the activity, and measure starts
 * MeasurementActivity, both steered by the static navigating flag.
 */
package app.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velveria.tdlink.bp.MeasurementActivity;
import com.velveria.tdlink.bp.MonitorMeterConnectionService;
import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.TDLinkActivity;

import app.config.MeterLink;

/**
 * Home while a supported meter is connected: the meter's name, and import or measure on it. On a
 * BLE link (the monitor service is navigating) both go the BLE way. The activity rebuilds this
 * page when the link changes, so it does not watch the link itself.
 */
public final class HomeFragment extends android.support.v4.app.e_2 {
    public TextView meterNameText;
    public Button importButton;
    public Button measureButton;

    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // If c() returns any other activity type, this cast throws ClassCastException.
            TDLinkActivity activity = (TDLinkActivity) HomeFragment.this.c();
            if (v.getId() == R.id.btn_import) {
                if (MonitorMeterConnectionService.navigating) {
                    activity.startBleImport();
                } else {
                    activity.startImportForCurrentMeter();
                }
            } else if (v.getId() == R.id.btn_measure) {
                // The same extras as the monitor service's start; a classic link opens the start
                // dialog first.
                Intent intent = new Intent(activity, MeasurementActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                // monitorService and its meterConnection must be set when measure is tapped, or
                // this throws NullPointerException.
                intent.putExtra("METER_MAC_ADDRESS", activity.monitorService.meterConnection.deviceAddress);
                // startPending is always the inverse of BLE_MODE: navigating true gives BLE_MODE
                // true and startPending false; a classic link gives false and true.
                MeasurementActivity.startPending = !MonitorMeterConnectionService.navigating;
                intent.putExtra("BLE_MODE", MonitorMeterConnectionService.navigating);
                intent.putExtra("BLUETOOTH_STACK_FAIL", false);
                intent.putExtra("MEASUREMENT_MODE", 6);
                intent.putExtra("IS_MEASURING", false);
                activity.startActivity(intent);
            }
        }
    };

    @Override
    public final void A() {
        this.F = true;
        // Home is only chosen while the monitor service holds a meter link.
        MeterLink meterLink = ((TDLinkActivity) this.c()).monitorService.meterConnection;
        this.meterNameText.setText(meterLink.deviceName);
    }

    @Override
    public final View s(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.home, container, false);
        this.meterNameText = (TextView) view.findViewById(R.id.tv_meter_name);
        this.importButton = (Button) view.findViewById(R.id.btn_import);
        this.measureButton = (Button) view.findViewById(R.id.btn_measure);
        // Both buttons share clickListener, which tells them apart by view id, so these ids must
        // match the ones checked in onClick.
        this.importButton.setOnClickListener(this.clickListener);
        this.measureButton.setOnClickListener(this.clickListener);
        return view;
    }
}
