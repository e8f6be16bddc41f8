package app.ui;

import android.view.View;

import com.velveria.tdlink.bp.MeasurementActivity;

/**
 * The start button: the average switch picks the measurement mode (4 average, 6 single), and the
 * start dialog gives way to the measurement dialog.
 */
public final class StartClickListener implements View.OnClickListener {
   public final HomeDialogFragment fragment;

   public StartClickListener(HomeDialogFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onClick(View view) {
      MeasurementActivity activity = (MeasurementActivity)this.fragment.c();
      activity.getIntent().putExtra("MEASUREMENT_MODE", this.fragment.avgSwitch.isChecked() ? 4 : 6);
      this.fragment.T(false);
      activity.showMeasurementDialog();
   }
}
