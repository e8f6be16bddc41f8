package com.velveria.tdlink.bp;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.i_2;
import android.text.TextUtils;
import android.util.Log;

import app.meter2.MeterCommand;
import app.exception.BluetoothInitException;
import app.common.ValueFormatter;
import app.config.MeterLink;
import app.util.PreferenceStore;
import app.meter.MeterSettingsFragment;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;

/**
 * Keeps a Bluetooth meter connection listening in the background. Start requests run on a worker
 * thread, and receivers restart or stop listening as Bluetooth and the screen change state. The
 * static flags below are shared with the activities.
 */
public class MonitorMeterConnectionService extends Service 
{
	// Service registrations
    public ControlHandler controlHandler;
    public ConnectionEventHandler connectionEventHandler;
    public MeterLink meterConnection = null;					// MeterLink for meter and Bluetooth-layer handling
	public BluetoothAdapter bluetoothAdapter;
	
	public static boolean meterDetected = false;
	public static boolean navigating;
	public static boolean handshakeDone;
	// Set by MeterLink when a BLE meter reports a measurement ('G' or 'H'); its events are then ignored.
	public static boolean finished;
	// Set by MeterLink on a 'T' frame, cleared on a connect to another device; nothing reads it.
	public static boolean triggered;
	// Set by an import of model 3140, whose link is kept; nothing reads it.
	public static boolean keepConnection;
	public static Date lastDate;
	
	/**
	 * The msg.what value that ServiceStartHandler acts on; onStartCommand sends it.
	 */
	private static final int SERVICE_START = 0;
	
	@SuppressLint("LongLogTag")
    public static final class ServiceStartHandler extends Handler
	{
		// Weak reference so the handler does not keep the service alive
		public final WeakReference<MonitorMeterConnectionService> serviceRef;
		
		/**
		 * Runs on the HandlerThread looper made in onCreate, so connection setup stays off the
		 * main thread.
		 */
		public ServiceStartHandler(Looper looper, MonitorMeterConnectionService service)
		{
			super(looper);
			serviceRef = new WeakReference<>(service);
		}
		
		@Override @SuppressLint("LongLogTag")
        public void handleMessage(Message msg)
		{
			MonitorMeterConnectionService service = serviceRef.get();
			if (service == null) return;
			
			switch (msg.what)
			{
            case SERVICE_START:
                // Without the Bluetooth permissions, the start request is dropped and nothing is set up.
                if (TDLinkActivity.bluetoothPermissionMissing) return;
        		service.setupBluetoothConnection();
        		service.startConnection();
        		break;
            default:
                break;
			}
		}
	}
	
	public static final class ControlHandler extends Handler 
	{ 
		// Weak reference so the handler does not keep the service alive
		public final WeakReference<MonitorMeterConnectionService> serviceRef;
		
		/**
		 * No looper is passed, so this binds to the creating thread's looper, which is the main
		 * thread when built in onCreate.
		 */
		public ControlHandler(MonitorMeterConnectionService service) 
		{ serviceRef = new WeakReference<>(service);}
		
		@Override @SuppressLint("LongLogTag")
        public void handleMessage(Message msg) 
		{
	         MonitorMeterConnectionService service = serviceRef.get();
	         if (service == null) return;
	         
	         // Only what == 1 is handled. arg1 4 and 5 differ only in the stackFail flag passed to
	         // launchNextScreen.
	         if (msg.what == 1)
	         {
        	 // Handles messages from the MeterLink
        	 
				switch (msg.arg1)
				{
				case 4:
					launchNextScreen(service, false);
					break;
				case 5:
					launchNextScreen(service, true);
					break;
				case 6:
					// Restart the BLE scan if a connect thread exists, otherwise start one
					if (service.connectThread != null)
					{
						service.meterConnection.leDisconnect();
						service.meterConnection.leListen();
						if (service.connectionEventHandler != null)
						service.connectionEventHandler.sendEmptyMessage(3);
					}
					else if (service.connectThread == null)
					{
				        // Built here on the ControlHandler thread, so the new
				        // ConnectionEventHandler gets this handler's looper.
				        service.connectThread = service.new BluetoothConnectThread();
						service.connectionEventHandler = service.new ConnectionEventHandler(service);
						service.connectThread.start();
					}

				}
	         }
		}
	}

	public final ServiceBinder binder = new ServiceBinder();
	public ServiceStartHandler startHandler;
	public Looper looper;
	
	public BluetoothStateReceiver bluetoothStateReceiver;
	public ScreenStateReceiver screenStateReceiver;

	public BluetoothConnectThread connectThread;					// Thread that is used to connect to meter
	public boolean serviceEnabled;

	public final class ServiceBinder extends Binder 
	{
		public final MonitorMeterConnectionService service = MonitorMeterConnectionService.this;

		public MonitorMeterConnectionService getService()
		{
			return service;
		}
	}
    
    // Broadcast receiver for receiving broadcasts from the Android Bluetooth stack
    public final class BluetoothStateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
        	String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                // If the extra is missing, ERROR is returned, which matches no case and is
                // ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                case BluetoothAdapter.STATE_OFF:
                	stopConnection();
                    break;
                    
                case BluetoothAdapter.STATE_TURNING_OFF:
                	stopConnection();
                    break;
                    
                case BluetoothAdapter.STATE_ON:
                	// Returns from onReceive, not just from the switch, so nothing runs after it.
                	if (TDLinkActivity.bluetoothPermissionMissing) return;
                	setupBluetoothConnection();
            		startConnection();
                    break;
                }
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
            {
            	// These are cleared on any ACL disconnect, including one from a device other than
            	// the meter.
            	if (connectThread != null)
            	{
            		connectThread = null;
            		connectionEventHandler = null;
            	}
            	String deviceAddress = ((BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE")).getAddress();
            	// Disconnects from other devices stop here, after the thread references were
            	// cleared.
            	if (meterConnection == null || !deviceAddress.equals(meterConnection.deviceAddress))
            		return;
            	
            	meterDetected = false;
            	TDLinkActivity.meterConnected = false;

            	// After a short delay, restart listening and go back to the home screen if no measurement is running
                new Handler().postDelayed(new Runnable() 
                {
                	@SuppressWarnings("deprecation")
					@Override
                    public void run()
                    {	
                		// Nothing is done after the meter reported an error code, i.e.
                		// sMeterError is not -1; the measurement then ends on its own.
                		if (MeasurementService.sMeterError == -1)
                		{
                			if (MeasurementService.sIsBound)
                			{
                				MeasurementService.MeasurementThread worker = MeasurementService.sThread;
                				if (worker != null)
                    			{
                        			if (MeasurementService.sWorkerRunning)
                        			{
                        				if (worker.owner.uploadConnection != null)
                        					worker.sampleIndex = 2;
                            		}
                        		}
            				}
                			
                    		MeterLink connection = outerService().meterConnection;        				
            				MonitorMeterConnectionService service = outerService();
            				// Listening restarts only if the link still reports connected after
            				// the delay.
            				if (connection != null && connection.isConnected())
             				{
             					connection.disconnect();
             					if (service.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
             						connection.leDisconnect();
            					service.startConnection();
             				}
            	    		if (!MeasurementService.sIsBound)
            	    		{
            	    			TDLinkActivity.TabManager.TabInfo currentTab = TDLinkActivity.TabManager.currentTab;
                   				// A null current tab counts as the home tab.
                   				if (currentTab == null || "TAB_HOME".equals(currentTab.tag))
                   				{
                   					Intent mainIntent = new Intent(context, TDLinkActivity.class);
                   					mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                   					mainIntent.putExtra("BACK_FROM_MEASUREMENT_ACTIVITY", true);
                   					
                   					service.startActivity(mainIntent);
                   				}
            	    		}
                		}
                    }
                }, 500L);
            }
        }
        
        private MonitorMeterConnectionService outerService()
        {
        	return MonitorMeterConnectionService.this;
        }
                
    }
    
    // Broadcast receiver that stops the meter connection when the screen turns off
    // and sets it up again when the screen turns on.
    public final class ScreenStateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent bluetoothIntent)
        {
        	// If screen is off, close Bluetooth connection and allow the phone to sleep..
        	if (bluetoothIntent.getAction().equals(Intent.ACTION_SCREEN_OFF))
        	{
        		stopConnection();
        	}	
        	// If screen is on, set up and start the Bluetooth connection again
        	else if (bluetoothIntent.getAction().equals(Intent.ACTION_SCREEN_ON))
        	{
        		if (TDLinkActivity.bluetoothPermissionMissing) return;
            	setupBluetoothConnection();
        		startConnection();
        	}
        }
    }
	
	/**
	 * Creates the meter connection and loads the paired meters into it.
	 */
	@SuppressLint("LongLogTag")
    public synchronized void setupBluetoothConnection()
	{
		
		Log.i("MonitorMeterConnectionService", "setupAndroidBluetoothConnection()");
		
		// Create MeterLink if it hasn't already been created.
		if (serviceEnabled)
		if (meterConnection == null)
		{
			try
			{
				// Create MeterLink and attach the callback
				meterConnection = new MeterLink(controlHandler);
				meterConnection.v3ListenEnabled = false;
				meterConnection.listener = meterCallback;

				// Load paired meters into the connection
				loadPairedMeters();

			} catch (Exception e)
			{ }
		}
	}


	// Stop any Bluetooth connection with meter
	public void stopConnection()
	{			
			// Disconnect MeterLink if meter was connected.
			if (serviceEnabled)
			if (meterConnection != null && bluetoothAdapter.isEnabled())
			if (meterConnection.getConnectionState() == 1)
			{
				// Stop listening, and stop the BLE scan where supported
				meterConnection.disconnect();
			    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
				meterConnection.leDisconnect();
			}
			
	}
	
	// Start a new Bluetooth connection with meter
	public void startConnection()
	{
		// Paused monitoring or a scan running in the settings screen leaves the connection alone.
		if (TDLinkActivity.connectionPaused)
		{
			return;
		}
		if (MeterSettingsFragment.scanning)
		{
			return;
		}
		
		if (serviceEnabled)
		if (meterConnection != null && bluetoothAdapter.isEnabled())
		{
			// Starts only from state 0; stopConnection acts only in state 1.
			if (meterConnection.getConnectionState() == 0)
			{
				// Start listening, and start the BLE scan where supported
				meterConnection.listen();
			    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
				meterConnection.leListen();
			}
		}
	
	}

	/**
	 * Reads paired slots 0 to 9 in order and stops at the first one that is missing or empty. For
	 * example, if slots 0 and 1 are filled and slot 2 is missing, the count is 2 and slot 3 is
	 * never read. Requires meterConnection to be set.
	 */
	public void loadPairedMeters()
	{			

        HashMap<String, String> pairedAddresses = new HashMap<String, String>();
        int pairedCount;
        String meter_address_key;

        for(pairedCount = 0; pairedCount < 10; pairedCount++)
        {
            meter_address_key = i_2.appendNumber(pairedCount, new StringBuilder("BLE_PAIRED_METER_ADDR_"));
            if(getApplicationContext().getSharedPreferences("com.velveria.tdlink.bp_preferences", Context.MODE_PRIVATE).contains(meter_address_key))
            {
                String value = PreferenceStore.getPreference(getApplicationContext(), meter_address_key, "").toString();
                if( !TextUtils.isEmpty(value))
                    pairedAddresses.put(meter_address_key, value);
                else
                    break;
            }
            else
                break;
        }

        meterConnection.pairedMeters = pairedAddresses;
        meterConnection.pairedMeterCount = pairedCount;

	}
	
	// Used inwardly for binding pattern
	@SuppressLint("LongLogTag")
    @Override
	public IBinder onBind(Intent intent) 
	{
		// ServiceBinder declares no methods, so a bound client gets nothing to call.
		return binder;
	}

	@SuppressLint("LongLogTag")
    @Override
	public void onCreate()
	{
		// Start a new thread for MonitorMeterConnectionService
	    try{ 
        // Get the HandlerThread's Looper and use for our Handler 
		HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        // getLooper waits for the started thread to prepare its looper, so start() must come
        // first.
        thread.start();
        looper = thread.getLooper();
	    startHandler = new ServiceStartHandler(looper, this);
        
        // Handler for messages from the meter connection
        controlHandler = new ControlHandler(this);
		
		// Get the Bluetooth adapter
		bluetoothAdapter = ValueFormatter.getBluetoothAdapter();

	    // Set only after the adapter is obtained. If BluetoothInitException is thrown earlier,
	    // this stays false and no receivers are registered.
	    serviceEnabled = true;
	    
	    // Start the state receiver
		bluetoothStateReceiver = new BluetoothStateReceiver();
	    IntentFilter connFilter = new IntentFilter();
	    connFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
	    connFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	    
	    // Start a new ScreenStateReceiver
	    screenStateReceiver = new ScreenStateReceiver();
	    IntentFilter screenFilter = new IntentFilter();
	    screenFilter.addAction(Intent.ACTION_SCREEN_ON);
	    screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
	    
	    // The export flag argument exists from API 33 on; older releases use the two-argument
	    // form.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
             registerReceiver(bluetoothStateReceiver, connFilter, Context.RECEIVER_NOT_EXPORTED);
             registerReceiver(screenStateReceiver, screenFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
             registerReceiver(bluetoothStateReceiver, connFilter);
             registerReceiver(screenStateReceiver, screenFilter);
        }
	    
	    }
        catch (BluetoothInitException e)
        { 
        	
        serviceEnabled = false;
        
	    }
	    

	}
	
	@SuppressLint("LongLogTag")
    @Override
	public void onDestroy()
	{
		// Unregister the receivers; they are missing if setup failed in onCreate
		if (bluetoothStateReceiver != null)
		unregisterReceiver(bluetoothStateReceiver);		
		if (screenStateReceiver != null)
		unregisterReceiver(screenStateReceiver);	
		looper.quit();
	}
	
	@SuppressLint("LongLogTag")
    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// arg1 carries startId, but ServiceStartHandler only reads what.
		Message msg = startHandler.obtainMessage();
        msg.arg1 = startId;
        msg.what = SERVICE_START;
        startHandler.sendMessage(msg);
		
        // Restart the service if it gets killed
        return START_STICKY;
	}
	
	/**
	 * Picks the next screen after the meter connects. Listed name fragments just restart
	 * listening. A reply without the QT header opens MeasurementActivity, and a detected meter
	 * returns to TDLinkActivity. Anything else refreshes the stored name and opens ImportActivity.
	 */
	public static void launchNextScreen(MonitorMeterConnectionService service, boolean stackFail)
	{
		if (service.meterConnection != null && service.meterConnection.deviceName != null)
		{
			// For these meter names, restart listening instead of opening a screen
			if (service.meterConnection.deviceName.toLowerCase().contains("diamond") ||
					service.meterConnection.deviceName.toLowerCase().contains("fora") ||
					service.meterConnection.deviceName.toLowerCase().contains("test-") ||
											service.meterConnection.deviceName.toLowerCase().contains("tng"))
			{
				service.meterConnection.disconnect();
				service.meterConnection.listen();
				return;
			}
			
			boolean measuring = false;
		    // Quick test on the meter connection to see if it has the QT header. A header without it means a measurement.
			for (int i=0; i<1; i++)
			{
		    	int[] startBytes = service.meterConnection.read();
		    	// The loop runs once, so continue just ends it. A null or one-byte header leaves
		    	// measuring false and meterDetected unchanged.
		    	if (startBytes == null || startBytes.length <= 1) continue;
		    	
		    	// 0x51 0x54 are the ASCII bytes 'Q' 'T'.
		    	if (startBytes[0] == 0x51 && startBytes[1] == 0x54)
		    	{
		        	meterDetected = true;
		    	}
		    	else
		    	{
		    		measuring = true;
		    	}
			}
	    	
	    	// Otherwise identify the meter by its serial number
	    	if (!measuring)
			{
	    		try
	    		{
	    			MeterCommand meterCommand = ValueFormatter.createMeterCommand(service.meterConnection);
	    			if (meterCommand != null)
	    			{	
		    			String meterId = meterCommand.readModel().label;
		    			if (meterId != null &&meterId.equals("3140"))
		    				meterDetected = true;
	    			}
	    		}
	    		catch (Exception e)
	    		{
	    			// A failed read restarts listening and skips all navigation.
	    			service.meterConnection.disconnect();
	    			service.meterConnection.listen();
	    			return;
	    		}
			}

	    	
	    	// Start MeasurementActivity if measuring is true
	    	if (measuring)
	    	{
				navigating = false;
				meterDetected = true;
				Intent intent = new Intent(service, MeasurementActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				intent.putExtra("METER_MAC_ADDRESS", service.meterConnection.deviceAddress);
				MeasurementActivity.startPending = true;
				intent.putExtra("BLE_MODE", false);
				intent.putExtra("BLUETOOTH_STACK_FAIL", stackFail);
				intent.putExtra("MEASUREMENT_MODE", 6);
				intent.putExtra("IS_MEASURING", measuring);
				
				service.startActivity(intent);
				return;
	    	}

        	// meterDetected is static and not reset here, so a true value left from an earlier
        	// connection also takes this branch.
        	if (meterDetected)
        	{
        		navigating = false;
				Intent intent = new Intent(service, TDLinkActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				intent.putExtra("BACK_FROM_MEASUREMENT_ACTIVITY", true);
				intent.putExtra("BLE_MODE", false);
				
				service.startActivity(intent);
				return;
        	}
		}
        	
		// Refresh the stored name of the paired meter with this address
		String meterAddr, meterName, storedAddr, meterKey, meterNameKey;
		meterAddr = service.meterConnection.deviceAddress;
		meterName = service.meterConnection.deviceName;

		// Checks slots 0 through 10. Only the first slot whose address matches gets the current
		// name, and its address is written back unchanged.
		for(int i = 0; i <= 10; i++)
		{
			meterNameKey = i_2.appendNumber(i, new StringBuilder("BLE_PAIRED_METER_NAME_"));
			meterKey = i_2.appendNumber(i, new StringBuilder("BLE_PAIRED_METER_ADDR_"));

			storedAddr = String.valueOf(PreferenceStore.getPreference(service.getApplicationContext(), meterKey, ""));
			if (meterAddr.equals(storedAddr))
			{
				PreferenceStore.putPreference(service.getApplicationContext(), meterNameKey, meterName);
				PreferenceStore.putPreference(service.getApplicationContext(), meterKey, meterAddr);
				break;
			}

		}
		navigating = false;
		Intent importIntent = new Intent(service, ImportActivity.class);
		importIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		importIntent.putExtra("METER_MAC_ADDRESS", service.meterConnection.deviceAddress);
		importIntent.putExtra("START_IMPORT_BY_LISTEN_MODE", true);
		importIntent.putExtra("BLE_MODE", false);
		importIntent.putExtra("BLUETOOTH_STACK_FAIL", stackFail);
		service.startActivity(importIntent);
	}
	
	// Index of the first 'Q' (0x51) byte, or -1 if there is none
	public static int findHeaderIndex(byte[] data)
	{
		int index = -1;
		try
		{
			for (int i = 0; i < data.length; i++)
			{
				if (data[i] == 81)
				{
					index = i;
					break;
				}
			}
		}
		catch (Exception e)
		{ }
		return index;
	}

	public final MeterLink.Listener meterCallback = new MeterListener(this)
	{
	};

	/**
	 * The link's listener. It holds the service, so the link reaches the service's handler and
	 * its own reader on a BLE connect.
	 */
	public static class MeterListener implements MeterLink.Listener
	{
		public final MonitorMeterConnectionService service;

		public MeterListener(MonitorMeterConnectionService service)
		{
			this.service = service;
		}
	}
	
	public final class BluetoothConnectThread extends Thread {

	    @Override
	    public void run() 
	    {
	    	// connect runs on a thread with its own looper. The looper is quit before loop(), so
	    	// loop() only runs what is queued and the thread ends after connect.
	    	Looper.prepare();
	    	
			if (meterConnection != null && meterConnection.deviceName != null)
			{
	    		BluetoothDevice device = ValueFormatter.getRemoteDevice(meterConnection.deviceAddress);
          meterConnection.connectLe(getApplicationContext(), device);
			}
			
	    	Looper.myLooper().quitSafely();
	    	Looper.loop();
	    }
	    
	}
	
    @SuppressLint("HandlerLeak")
	public final class ConnectionEventHandler extends Handler {
		
        public final WeakReference<MonitorMeterConnectionService> serviceRef;

        private MonitorMeterConnectionService outerService() 
        { return MonitorMeterConnectionService.this; }
		
        public ConnectionEventHandler(MonitorMeterConnectionService service) 
        {
            serviceRef = new WeakReference<MonitorMeterConnectionService>(service);
        }
        
		@Override @SuppressLint({ "LongLogTag", "DefaultLocale", "SimpleDateFormat" })
        public void handleMessage(Message msg) 
		{
			// Do nothing if variables are uninitialized
        	if (msg == null || serviceRef == null)
        	{	return;	}
        	
			MonitorMeterConnectionService service = serviceRef.get();
			
        	if (service == null)
        	{	return;	}
        	
        	Intent intent;
			switch(msg.what)
			{
				case 6:
					// Posted with no delay on this thread's looper. A null or "3140" serial sends
					// 4; any other serial sends 2. A read error rescans and sends 3, which matches
					// no case and only clears the thread references below.
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
		                    if (!meterDetected)
		                    {
								MeterCommand meter;
								try
								{
									meter = ValueFormatter.createMeterCommand( outerService().meterConnection);
									if (meter == null)
									{ 	return;	}
									
									String serialNumber = meter.readModel().label;
									
		        					if (serialNumber != null && !serialNumber.equals("3140"))
		        						outerService().connectionEventHandler.sendEmptyMessage(2);
		        					else
		        						outerService().connectionEventHandler.sendEmptyMessage(4);
		        					
								} 
								catch (Exception e)
								// Restart the BLE scan and report the failure when we encounter an error.
								{
									outerService().meterConnection.leDisconnect();
									outerService().meterConnection.leListen();
									outerService().connectionEventHandler.sendEmptyMessage(3);	
								}
								
		                    }
									
						}
					}, 0L);
					break;
				case 7:
					if (meterDetected)
					{
						navigating = true;
						intent = new Intent(service, TDLinkActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						intent.putExtra("BACK_FROM_MEASUREMENT_ACTIVITY", true);
						intent.putExtra("BLE_MODE", true);
						
						startActivity(intent);
					}
					break;
				case 8:
					// Go back to TDLinkActivity after the BLE connection was lost
					intent = new Intent(service, TDLinkActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					intent.putExtra("BACK_FROM_MONITORMETER", true);
					intent.putExtra("BLE_MODE", true);
					
					startActivity(intent);
					
					break;
				// A helper thread waits 2 s and sends the message back (arg1 1) before the QT command
				// is sent, so this handler's thread is not held. The screen switch happens even if
				// the wait is interrupted.
				case 4:
					// Send the QT command unless the handshake is done, then go back to TDLinkActivity
					serviceRef.get().meterDetected = true;
					serviceRef.get().navigating = true;
					if (msg.arg1 == 0) {
						final Message later = obtainMessage(4, 1, 0);
						new Thread() { @Override public void run() {
							try { Thread.sleep(2000); } catch (InterruptedException e) { }
							later.sendToTarget();
						} }.start();
						break;
					}
					if (!handshakeDone)
						meterConnection.sendCommand(new int[]{0x51, 0x54, 0, 0, 0, 0, 0xa3, 0x48});
					intent = new Intent(service, TDLinkActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					intent.putExtra("BACK_FROM_MEASUREMENT_ACTIVITY", true);
					intent.putExtra("BLE_MODE", true);
					
					startActivity(intent);
					
					break;
				case 5:
					meterDetected = true;
					serviceRef.get().navigating = true;
					// Unlike launchNextScreen, this sets startPending to false.
					intent = new Intent(service, MeasurementActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					intent.putExtra("METER_MAC_ADDRESS", service.meterConnection.deviceAddress);
					MeasurementActivity.startPending = false;
					intent.putExtra("BLE_MODE", true);
					intent.putExtra("BLUETOOTH_STACK_FAIL", false);
					intent.putExtra("MEASUREMENT_MODE", 6);
					intent.putExtra("IS_MEASURING", true);
					
					startActivity(intent);
					
					break;
				case 2:						
					meterDetected = false;
					serviceRef.get().navigating = true;
					String meterAddr, meterName, storedAddr, meterKey, meterNameKey;
					meterAddr = service.meterConnection.deviceAddress;
					meterName = service.meterConnection.deviceName;

					// Same slot 0 to 10 name refresh as in launchNextScreen. Here the import
					// starts with START_IMPORT_BY_LISTEN_MODE false.
					for(int i = 0; i <= 10; i++)
					{
						meterNameKey = i_2.appendNumber(i, new StringBuilder("BLE_PAIRED_METER_NAME_"));
						meterKey = i_2.appendNumber(i, new StringBuilder("BLE_PAIRED_METER_ADDR_"));

						storedAddr = String.valueOf(PreferenceStore.getPreference(service.getApplicationContext(), meterKey, ""));

						if (meterAddr.equals(storedAddr))
						{
							PreferenceStore.putPreference(service.getApplicationContext(), meterNameKey, meterName);
							PreferenceStore.putPreference(service.getApplicationContext(), meterKey, meterAddr);
							break;
						}

					}
					intent = new Intent(service, ImportActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					intent.putExtra("METER_MAC_ADDRESS", service.meterConnection.deviceAddress);
					intent.putExtra("START_IMPORT_BY_LISTEN_MODE", false);
					intent.putExtra("BLE_MODE", true);
					intent.putExtra("BLUETOOTH_STACK_FAIL", false);
					service.startActivity(intent);
					break;
				
			}
			int what = msg.what;
			
			// Set connectThread to null unless msg.what was 6 or 4
			if (what != 6 && what != 4 )
			{
      	            		connectThread = null;
      	            		connectionEventHandler = null;
			}
			
        }
        
    }
	

}
