package com.velveria.tdlink.bp;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.b_2;
import android.support.v4.app.e_2;
import android.support.v4.app.f_2;
import android.support.v4.app.j_2;
import android.text.TextUtils;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;

import app.callback.ImportCallback;
import app.config.MeterLink;
import app.ui.ImportFragment;

import com.velveria.tdlink.bp.ImportMeterRecordService.NotificationHandler;

/**
 * This activity presents the {@link ImportFragment} to execute import process.
 */
public class ImportActivity extends f_2 implements ImportCallback
{
  /** The MAC address of the meter. */
  public String meterMacAddress;
  /** Whether the import process is started in listen mode. */
  public boolean listenMode;
  /** Whether the meter is connected in BLE mode. */
  public boolean bleMode;
  /** The status whether the import process is running. */
  public static boolean importing;
  /** The status whether this activity is visible. */
  public static boolean visible;
  /** The service that holds the meter connection. */
  public MonitorMeterConnectionService service;
  /** Whether this activity is bound to the service. */
  public boolean bound = false;
  /** The connection to {@link MonitorMeterConnectionService}. */
  public final ImportConnection connection = new ImportConnection();

  /**
   * This class is called to connect {@link MonitorMeterConnectionService} and passes the meter
   * information to the import fragment.
   */
  private class ImportConnection implements ServiceConnection
  {
    /**
     * Hands the connected meter and the intent data to the import fragment, if it exists. The
     * fragment then either resumes the import or shows the last finished result.
     */
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder localBinder)
    {
      MonitorMeterConnectionService.ServiceBinder serviceBinder =
          (MonitorMeterConnectionService.ServiceBinder) localBinder;
      service = serviceBinder.service;
      bound = true;
      if (service.meterConnection != null)
      {
        //Pass the meter information to the import fragment.
        e_2 f = p().a("FRAGMENT_IMPORT_DIALOG");
        if (f != null)
        {
          ImportFragment dialog = (ImportFragment) f;
          dialog.meterLink = dialog.callback.getMeterInfo();
          // These values come from the intent extras read in onStart, and are refreshed on every
          // connection.
          dialog.meterMacAddress = meterMacAddress;
          dialog.startByListen = listenMode;
          dialog.bleMode = bleMode;
          // A lastState of 16 is treated as finished: the dialog shows the stored result and
          // message instead of animating and importing again.
          if (ImportMeterRecordService.lastState != NotificationHandler.FINISH_IMPORT)
          {
            dialog.importCircle.startAnimation(
                AnimationUtils.loadAnimation(dialog.c(), R.anim.rotate_self));
            // The import service is bound only with a meter link, a non-empty MAC address and no
            // import already running, so a reconnect never starts a second import.
            if (dialog.meterLink != null && !TextUtils.isEmpty(dialog.meterMacAddress)
                && !ImportMeterRecordService.importing)
            {
              //Bind the import service.
              Intent intent = new Intent(dialog.c(), ImportMeterRecordService.class);
              // Binding through the application context ties the import service to the application
              // rather than to this activity.
              dialog.c().getApplicationContext().bindService(intent,
                  dialog.serviceConnection, Service.BIND_AUTO_CREATE);
            }
          } else
          {
            dialog.showFinished();
            dialog.showMessage(ImportMeterRecordService.lastStatusText);
          }
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      service = null;
      bound = false;
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Stays false until onResume, and is set false again in onStop.
    visible = false;
    //Clear the notification.
    NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // 1387 is the notification id, also cancelled in returnToMain and in MeasurementActivity.
    manager.cancel(1387);
    Bundle bundle = getIntent().getExtras();
    if (bundle != null)
    {
      boolean startByService = bundle.getBoolean(
          "START_BY_IMPORT_SERVICE", false);
      int state = bundle.getInt("STATE", 0);
      // A finished import (state 16) started by the service goes straight back. returnToMain
      // finishes this activity, but the rest of onCreate still runs.
      if (startByService && state == 16)
      {
        //Return to the main screen.
        returnToMain();
      }
    }
    setContentView(R.layout.fragment_stack);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // After recreation the tagged fragment already exists. It is reused with a single operation
    // instead of adding a second copy.
    e_2 importFragment = p().a("FRAGMENT_IMPORT_DIALOG");
    j_2 fragmentManager = p();
    b_2 transaction = new b_2(fragmentManager);
    if (importFragment == null)
    {
      //Show the import fragment.
      boolean bluetoothStackFail = getIntent()
          .getBooleanExtra("BLUETOOTH_STACK_FAIL", false);
      importFragment = new ImportFragment();
      Bundle arguments = new Bundle();
      arguments.putString("METER_MAC_ADDRESS", getIntent().getStringExtra("METER_MAC_ADDRESS"));
      arguments.putBoolean("START_IMPORT_BY_LISTEN_MODE", getIntent().getBooleanExtra("START_IMPORT_BY_LISTEN_MODE", false));
      arguments.putBoolean("BLE_MODE", getIntent().getBooleanExtra("BLE_MODE", false));
      arguments.putBoolean("BLUETOOTH_STACK_FAIL", bluetoothStackFail);
      importFragment.O(arguments);
      transaction.l(R.id.fragment_stack, importFragment, "FRAGMENT_IMPORT_DIALOG");
      //Fade transition.
      transaction.g = 4099;
    } else
    {
      transaction.e(new b_2.a_2(7, importFragment));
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
      //Get the data from the intent.
      meterMacAddress = getIntent().getExtras().getString(
          "METER_MAC_ADDRESS");
      listenMode = getIntent().getExtras().getBoolean(
          "START_IMPORT_BY_LISTEN_MODE");
      bleMode = getIntent().getExtras().getBoolean("BLE_MODE");
      //Connect to the meter connection service.
      Intent measurementIntent = new Intent(this, MonitorMeterConnectionService.class);
      // bound is set before onServiceConnected runs, so service can still be null while bound is
      // true.
      bindService(measurementIntent, connection, Service.BIND_AUTO_CREATE);
      bound = true;
    }
  }

  @Override
  public final void onResume()
  {
    super.onResume();
    visible = true;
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
    visible = false;
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // bound alone decides: the binding is released even if the connection callback has not run.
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
   * This method returns to {@link TDLinkActivity}.
   */
  @Override
  public final void returnToMain()
  {
    importing = false;
    // Captured before the reset so the main activity still receives the final import state.
    int lastState = ImportMeterRecordService.lastState;
    ImportMeterRecordService.lastState = 0;
    ImportMeterRecordService.lastStatusText = "";
    if (bound && service != null)
    {
      unbindService(connection);
      bound = false;
    }
    NotificationManager manager = (NotificationManager)
        getSystemService(Context.NOTIFICATION_SERVICE);
    //Clear the notification from the system tray.
    manager.cancel(1387);
    Intent intent = new Intent(this, TDLinkActivity.class);
    // NEW_TASK with BROUGHT_TO_FRONT brings the main activity forward rather than building a stack
    // on top of this one.
    intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("BACK_FROM_IMPORT_ACTIVITY", true);
    intent.putExtra("IMPORT_LAST_STATE", lastState);
    intent.putExtra("BLE_MODE", bleMode);
    startActivity(intent);
    finish();
  }
  
  @Override
  public final MeterLink getMeterInfo()
  {
    // Returns null when not bound.
    return bound ? service.meterConnection : null;
  }
  
  @Override
  public final void clearKeepScreenOn()
  {
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
  
  @Override
  public final void onImportStarted()
  {
    importing = true;
  }
}
