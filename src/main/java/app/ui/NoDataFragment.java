/*
 * Shows an empty-data screen with three images that light up in turn, and uses A() as the point to
 * start work that depends on the meter connection. A() starts the animation cycle, then may begin
 * an automatic import once when a connected meter is found. If no import starts, it may send the
 * user to the settings tab when no meters are paired, and it starts the runtime permission flow if
 * that has not begun. B() clears the animations and the current view, which ends the cycle.
 */
package app.ui;

import android.support.v4.app.e_2;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import app.config.MeterLink;
import app.meter.MeterSettingsFragment;

import com.velveria.tdlink.bp.MonitorMeterConnectionService;
import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.TDLinkActivity;

public final class NoDataFragment extends e_2 {
   public ImageView anim1View;
   public ImageView anim2View;
   public ImageView anim3View;
   public ImageView currentAnimView;

   @Override
   public final void A() {
      this.F = true;
      // Each A() restarts the cycle from the first image.
      this.cycleAnimation(this.anim1View);
      TDLinkActivity activity = (TDLinkActivity)this.c();
      MonitorMeterConnectionService service = activity.monitorService;
      if (service != null) {
         MeterLink meterLink = service.meterConnection;
         // Runs at most once while autoImportStarted stays true, and only with a live connection
         // and both activity flags allowing it.
         if (meterLink != null && meterLink.isConnected() && !TDLinkActivity.autoImportStarted && !TDLinkActivity.autoImportBlocked && TDLinkActivity.dataOrAnalysisTabTouched) {
            TDLinkActivity.autoImportStarted = true;
            // When a meter has been detected an import starts and A() returns early, skipping the
            // settings and permission steps below; otherwise it falls through with
            // autoImportStarted already set.
            if (MonitorMeterConnectionService.meterDetected) {
               if (MonitorMeterConnectionService.navigating) {
                  activity.startBleImport();
               } else {
                  activity.startImportForCurrentMeter();
               }

               return;
            }
         }
      }

      // State 0 with no paired meters moves to the settings tab once; setting the state to 1 keeps
      // this from repeating.
      if (SettingFragment.helpDialogState == 0 && MeterSettingsFragment.countPairedMeters(activity) == 0) {
         SettingFragment.helpDialogState = 1;
         if (activity.tabHost != null) {
            activity.tabHost.setCurrentTabByTag("TAB_SETTING");
         }
      }

      // Runs only while the flow state is 0: missing permissions set 1 and trigger the request,
      // otherwise 2 marks them granted, so later calls skip this block.
      if (activity.permissionFlowState == 0) {
         int state;
         if (!activity.hasLocationAndStoragePermissions()) {
            state = 1;
         } else {
            state = 2;
         }

         activity.permissionFlowState = state;
         if (state == 1) {
            activity.requestRuntimePermissions();
         }
      }

   }

   @Override
   public final void B() {
      this.F = true;
      this.anim1View.clearAnimation();
      this.anim2View.clearAnimation();
      this.anim3View.clearAnimation();
      // Clearing currentAnimView makes any pending onAnimationEnd stop without scheduling the next
      // step.
      this.currentAnimView = null;
   }

   public final void cycleAnimation(ImageView view) {
      this.currentAnimView = view;
      // An animation from alpha 0 to 0 acts as a timer: it waits 800 ms, lasts 1 ms, and the
      // listener does the visible work at its end.
      AlphaAnimation alphaAnimation = new AlphaAnimation(0.0F, 0.0F);
      alphaAnimation.setDuration(1L);
      alphaAnimation.setStartOffset(800L);
      alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
         @Override
         public void onAnimationStart(Animation animation) {
         }

         @Override
         public void onAnimationRepeat(Animation animation) {
         }

         @Override
         public void onAnimationEnd(Animation animation) {
            // At the end of each step all three images are hidden, the one that just ran is shown,
            // and the next one is timed, giving the order 1, 2, 3, 1 at about 801 ms per step.
            NoDataFragment.this.anim1View.setVisibility(View.INVISIBLE);
            NoDataFragment.this.anim2View.setVisibility(View.INVISIBLE);
            NoDataFragment.this.anim3View.setVisibility(View.INVISIBLE);
            if (NoDataFragment.this.currentAnimView != null) {
               int id = NoDataFragment.this.currentAnimView.getId();
               if (id == R.id.iv_anim1) {
                  NoDataFragment.this.anim1View.setVisibility(View.VISIBLE);
                  NoDataFragment.this.cycleAnimation(NoDataFragment.this.anim2View);
               } else if (id == R.id.iv_anim2) {
                  NoDataFragment.this.anim2View.setVisibility(View.VISIBLE);
                  NoDataFragment.this.cycleAnimation(NoDataFragment.this.anim3View);
               } else if (id == R.id.iv_anim3) {
                  NoDataFragment.this.anim3View.setVisibility(View.VISIBLE);
                  NoDataFragment.this.cycleAnimation(NoDataFragment.this.anim1View);
               }
            }
         }
      });
      this.currentAnimView.startAnimation(alphaAnimation);
   }

   @Override
   public final View s(LayoutInflater inflater, ViewGroup container) {
      View view = inflater.inflate(R.layout.no_data, container, false);
      this.anim1View = (ImageView)view.findViewById(R.id.iv_anim1);
      this.anim2View = (ImageView)view.findViewById(R.id.iv_anim2);
      this.anim3View = (ImageView)view.findViewById(R.id.iv_anim3);
      return view;
   }
}
