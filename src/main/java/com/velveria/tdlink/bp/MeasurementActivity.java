package com.velveria.tdlink.bp;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.b_2;
import android.support.v4.app.e_2;
import android.support.v4.app.f_2;
import android.support.v4.app.j_2;
import android.view.WindowManager;

import app.callback.MeasureCallback;
import app.config.MeterLink;
import app.ui.HomeDialogFragment;
import app.ui.MeasureFragment;

/**
 * This activity presents the {@link MeasureFragment} to show the measurement dialog.
 */
public class MeasurementActivity extends f_2 implements MeasureCallback
{
  /** The flag indicates the activity is running measurement process. */
  public static boolean measuring;
  /** Whether the measurement start dialog is shown before the measurement dialog. */
  public static boolean startPending;
  /** The flag indicates that the receiver was connected by BLE connection mode. */
  public boolean bleMode;
  /** The service that holds the meter connection. */
  public MonitorMeterConnectionService service;
  /** The flag to record the status that the activity has bound to service. */
  public boolean bound = false;
  /** The connection to {@link MonitorMeterConnectionService}. */
  public final MeasurementConnection connection = new MeasurementConnection(this);


  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    NotificationManager manager = (NotificationManager)
        getSystemService(Context.NOTIFICATION_SERVICE);
    manager.cancel(1387);
    Bundle bundle = getIntent().getExtras();
    if (bundle != null)
    {
      boolean startByMeasurementService = bundle.getBoolean(
          "START_BY_MEASUREMENT_SERVICE", false);
      int state = bundle.getInt("STATE", 0);
      // When the measurement service started this activity with state 9, it goes straight back to
      // the main screen. The rest of onCreate still runs after finish().
      if (startByMeasurementService && state == 9)
      {
        //Return to the main screen.
        returnToMain();
      }
    }

    setContentView(R.layout.fragment_stack);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    int measurementMode = getIntent().getIntExtra(
        "MEASUREMENT_MODE", 0);
    // A missing or zero mode defaults to 6. It is written back into the intent so that
    // showMeasurementDialog later reads 6 too.
    if (measurementMode == 0)
    {
      measurementMode = 6;
      getIntent().putExtra("MEASUREMENT_MODE", measurementMode);
    }
    boolean isMeasuring = getIntent().getExtras().getBoolean(
        "IS_MEASURING");
    String meterMacAddress = getIntent().getExtras().getString(
        "METER_MAC_ADDRESS");
    boolean bleMode = getIntent().getExtras().getBoolean(
        "BLE_MODE");
    e_2 fragment = null;
    j_2 fragmentManager = p();
    b_2 transaction = new b_2(fragmentManager);
    // This tests the local bleMode read above; the field is only set in onStart.
    if (startPending && !bleMode)
    {
      fragment = p().a("FRAGMENT_MEASUREMENT_START_DIALOG");
    } else
    {
      fragment = p().a("FRAGMENT_MEASUREMENT_DIALOG");
    }
    // The start dialog and the measurement dialog use separate tags. An existing one is reused, so
    // recreation does not add a duplicate.
    if (fragment == null)
    {
      if (startPending && !bleMode)
      {
        //Show the measurement start dialog.
        fragment = new HomeDialogFragment();
        Bundle data = new Bundle();
        data.putInt("MEASUREMENT_MODE", measurementMode);
        data.putBoolean("IS_MEASURING", isMeasuring);
        fragment.O(data);
        transaction.l(R.id.fragment_stack, fragment, "FRAGMENT_MEASUREMENT_START_DIALOG");
      } else
      {
        //Show the MeasureFragment dialog.
        fragment = MeasureFragment.newInstance(meterMacAddress,
            measurementMode, bleMode, startPending);
        transaction.l(R.id.fragment_stack, fragment, "FRAGMENT_MEASUREMENT_DIALOG");
      }
      //Fade transition.
      transaction.g = 4099;
    } else
    {
      transaction.e(new b_2.a_2(7, fragment));
    }
    transaction.g();
  }

  @Override
  public final void onStart()
  {
    super.onStart();
    //The activity can be invoked by clicking the system tray item or notification item.
    if (getIntent().getExtras() != null)
    {
      getIntent().getExtras().getString("METER_MAC_ADDRESS");
      getIntent().getExtras().getInt("MEASUREMENT_MODE");
      bleMode = getIntent().getExtras().getBoolean(
          "BLE_MODE");
      // States 9 and 12 skip binding and leave for the main screen.
      if (MeasurementService.sLastMessageWhat == 9 ||
          MeasurementService.sLastMessageWhat == 12)
      {
        returnToMain();
      } else
      {
        //Bind the meter connection service.
        Intent intent = new Intent(this, MonitorMeterConnectionService.class);
        bindService(intent, connection, Service.BIND_AUTO_CREATE);
        // Set before the connection callback; onStop unbinds whenever bound is set.
        bound = true;
      }
    }
  }

  @Override
  public final void onResume()
  {
    super.onResume();
  }

  @Override
  public final synchronized void onPause()
  {
    super.onPause();
  }

  @Override
  public final void onStop()
  {
    super.onStop();
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if (bound)
    {
      unbindService(connection);
      bound = false;
    }
  }

  @Override
  public final void onDestroy()
  {
    super.onDestroy();
  }

  /**
   * This method shows the measurement dialog, or starts the measurement in the dialog that is
   * already shown.
   */
  public final void showMeasurementDialog()
  {
    // Precondition: the service callback has run and a meter connection exists; otherwise nothing
    // happens.
    if (bound && service.meterConnection != null)
    {
      e_2 fragment = p().a("FRAGMENT_MEASUREMENT_DIALOG");
      int measurementMode = getIntent().getExtras().getInt(
          "MEASUREMENT_MODE");
      String meterMacAddress = getIntent().getExtras().getString(
          "METER_MAC_ADDRESS");
      boolean bleMode = getIntent().getExtras().getBoolean("BLE_MODE");
      // With a pending start, the measurement dialog is created or reused. Without one, the dialog
      // already shown is told to start measuring.
      if (startPending)
      {
        j_2 fragmentManager = p();
        b_2 transaction = new b_2(fragmentManager);
        if (fragment == null)
        {
          fragment = MeasureFragment.newInstance(meterMacAddress,
              measurementMode, bleMode, startPending);
          transaction.l(R.id.fragment_stack, fragment, "FRAGMENT_MEASUREMENT_DIALOG");
          //Fade transition.
          transaction.g = 4099;
        } else
        {
          transaction.e(new b_2.a_2(7, fragment));
        }
        transaction.g();
      } else
      {
        MeasureFragment measureDialog = (MeasureFragment) fragment;
        if (measureDialog != null)
        {
          measureDialog.startMeasurement(meterMacAddress, measurementMode, startPending);
        }
      }
    }
  }
  
  /**
   * This method returns to the main activity.
   */
  @Override
  public final void returnToMain()
  {
    measuring = false;
    // Captured before the reset so the main activity receives the final measurement state.
    int lastState = MeasurementService.sLastMessageWhat;
    MeasurementService.sLastMessageWhat = 0;
    if (bound && service != null)
    {
      unbindService(connection);
      bound = false;
    }
    NotificationManager manager = (NotificationManager)
        getSystemService(Context.NOTIFICATION_SERVICE);
    //Cancel the notification on the system tray.
    manager.cancel(1387);
    Intent intent = new Intent(MeasurementActivity.this, TDLinkActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("BACK_FROM_MEASUREMENT_ACTIVITY", true);
    intent.putExtra("MEASUREMENT_STATE", lastState);
    intent.putExtra("BLE_MODE", bleMode);
    startActivity(intent);
    finish();
  }

  @Override
  public final MeterLink getMeterInfo()
  {
    return bound ? service.meterConnection : null;
  }
  
  @Override
  public final void clearKeepScreenOn()
  {
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
  
  @Override
  public final void onMeasurementStarted()
  {
    measuring = true;
  }
}
