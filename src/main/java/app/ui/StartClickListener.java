package app.ui;

import android.content.Intent;
import android.support.v4.app.b_2;
import android.view.View;

import com.velveria.tdlink.bp.MeasurementActivity;
import com.velveria.tdlink.bp.R;

/**
 * The start button: the average switch picks the measurement mode (4 average, 6 single), and the
 * start dialog gives way to a measurement dialog that is not listening, which the activity then
 * tells to start the meter in that mode.
 */
public final class StartClickListener implements View.OnClickListener {
   public final HomeDialogFragment fragment;

   public StartClickListener(HomeDialogFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onClick(View view) {
      MeasurementActivity activity = (MeasurementActivity)this.fragment.c();
      Intent intent = activity.getIntent();
      int mode = this.fragment.avgSwitch.isChecked() ? 4 : 6;
      intent.putExtra("MEASUREMENT_MODE", mode);
      this.fragment.T(false);
      MeasurementActivity.startPending = false;
      MeasureFragment measureDialog = MeasureFragment.newInstance(intent.getStringExtra("METER_MAC_ADDRESS"), mode, activity.bleMode, false);
      new b_2(activity.p()).l(R.id.fragment_stack, measureDialog, "FRAGMENT_MEASUREMENT_DIALOG").g();
      activity.p().H();
      activity.showMeasurementDialog();
   }
}
