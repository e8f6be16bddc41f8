/*
 * Shows the start dialog for a measurement, with an average switch and a start button wired to
 * StartClickListener. s() sets the switch from the MEASUREMENT_MODE argument and locks it while a
 * measurement is running. It also schedules the light blinking and the delayed appearance of the
 * start button.
 */
package app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.widget.Switch;

public final class HomeDialogFragment extends ThemedDialogFragment {
   public Switch avgSwitch;
   public ImageButton startButton;
   public ImageView lightImage;
   public final StartClickListener startClickListener;

   public HomeDialogFragment() {
      super(0);
      this.startClickListener = new StartClickListener(this);
   }

   @Override
   public final void A() {
      super.A();
   }

   @Override
   public final void B() {
      super.B();
   }

   @Override
   public final void r(Bundle bundle) {
      super.r(bundle);
      this.V(false);
   }

   @Override
   public final View s(LayoutInflater inflater, ViewGroup container) {
      View view = inflater.inflate(R.layout.home_dialog, container, false);
      this.startButton = (ImageButton)view.findViewById(R.id.ib_start);
      this.lightImage = (ImageView)view.findViewById(R.id.iv_light);
      this.avgSwitch = (Switch)view.findViewById(R.id.sw_avg);
      this.startButton.setOnClickListener(this.startClickListener);
      // Mode 4 checks the average switch; any other mode leaves it unchecked.
      int mode = g.getInt("MEASUREMENT_MODE");
      boolean enabled = true;
      Switch checkSwitch = this.avgSwitch;
      boolean state;
      if (mode == 4) {
         state = true;
      } else {
         state = false;
      }

      checkSwitch.setChecked(state);
      // The switch is disabled while IS_MEASURING is true, so the mode cannot change
      // mid-measurement.
      state = g.getBoolean("IS_MEASURING");
      Switch enableSwitch = this.avgSwitch;
      if (state) {
         enabled = false;
      }

      enableSwitch.setEnabled(enabled);
      Handler handler = new Handler();
      BlinkTask blinkTask = new BlinkTask(this);
      // The first blink comes 500 ms after s() runs, and each BlinkTask then schedules the next
      // one; the start button is shown after 2000 ms.
      handler.postDelayed(blinkTask, 500L);
      new Handler().postDelayed(new ShowStartButtonTask(this), 2000L);
      return view;
   }
}
