package com.velveria.tdlink.bp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

/**
 * This class is used for establishing connection to {@link MonitorMeterConnectionService}, and
 * shows the measurement dialog.
 */
public final class MeasurementConnection implements ServiceConnection
{
  /** The instance of the measurement activity. */
  public final MeasurementActivity activity;

  /**
   * The constructor.
   * 
   * @param activity The instance of {@link MeasurementActivity}.
   */
  public MeasurementConnection(MeasurementActivity activity)
  {
    super();
    this.activity = activity;
  }

  /**
   * With a pending start outside BLE mode, MeasurementStartRunnable runs after 1000 ms on this
   * thread's looper. Otherwise the measurement dialog is shown at once.
   */
  @Override
  public final void onServiceConnected(ComponentName componentName, IBinder localBinder)
  {
    MonitorMeterConnectionService.ServiceBinder serviceBinder =
        (MonitorMeterConnectionService.ServiceBinder) localBinder;
    activity.service = serviceBinder.service;
    activity.bound = true;

    if (MeasurementActivity.startPending && !activity.bleMode)
    {
      //Read the meter values after a delay before showing the dialog.
      Handler delayHandler = new Handler();
      MeasurementStartRunnable start = new MeasurementStartRunnable(this);
      delayHandler.postDelayed(start, 1000L);
    } else
    {
      activity.showMeasurementDialog();
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName componentName)
  {
    activity.service = null;
    activity.bound = false;
  }
}
