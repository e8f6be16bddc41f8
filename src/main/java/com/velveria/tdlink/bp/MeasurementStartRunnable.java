package com.velveria.tdlink.bp;

import android.support.v4.app.d_2;

import app.common.ValueFormatter;
import app.ui.HomeDialogFragment;

/**
 * This runnable runs to start the measurement.
 */
public final class MeasurementStartRunnable implements Runnable
{
  /** The connection that posted this runnable. */
  public final MeasurementConnection connection;

  /**
   * The constructor.
   * 
   * @param connection The instance of {@link MeasurementConnection}.
   */
  public MeasurementStartRunnable(MeasurementConnection connection)
  {
    super();
    this.connection = connection;
  }

  /**
   * Reads the meter three times and opens the measurement dialog only when all three reads return
   * a non-empty array. A null or empty read leaves the start dialog as it is.
   */
  @Override
  public final void run()
  {
    MeasurementActivity activity = connection.activity;
    d_2 startDialog = (HomeDialogFragment) connection.activity.
        p().a("FRAGMENT_MEASUREMENT_START_DIALOG");
    int correctCount = 0;
    //Read the values from the meter three times.
    for (int i = 0; i < 3; i++)
    {
      int[] currentValues = ValueFormatter.readValues(
          connection.activity.service.meterConnection);
      // Only a non-null, non-empty array counts as a successful read.
      if (currentValues != null && currentValues.length > 0)
      {
        correctCount++;
      }
    }
    //Show the measurement dialog only if all three reads returned values.
    if (correctCount == 3)
    {
      if (startDialog != null)
      {
        startDialog.T(false);
      }
      activity.showMeasurementDialog();
    }
  }
}
