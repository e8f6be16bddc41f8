/*
 * Shows import progress in a dialog whose root view consumes every key except HOME and POWER, and
 * reacts to the import service's broadcasts. A reads the meter address, listen-mode flag and BLE
 * flag from the argument bundle and registers ImportReceiver for the import actions; B unregisters
 * it and stops the circle animation. ImportServiceConnection hands these fields to
 * ImportMeterRecordService when it binds, so they must be set before the bind completes. Each
 * broadcast updates the description text and, depending on the action, unbinds the service, opens
 * a non-cancellable error dialog, or sends the host back to the main screen through
 * ImportCallback.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.callback.ImportCallback;
import app.config.MeterLink;
import app.util.UiUtils;
import com.velveria.tdlink.bp.ImportMeterRecordService;
import com.velveria.tdlink.bp.R;

public final class ImportFragment extends ThemedDialogFragment {
	/**
	 * The host activity, cast in p; showErrorDialog, showFinished and the receiver all report
	 * through it.
	 */
	public ImportCallback callback;
	public ImportReceiver importReceiver;
	public RelativeLayout rootLayout;
	public ImageView importCircle;
	public TextView descriptionView;
	/**
	 * Set by ImportServiceConnection once bound; unbindImportService acts only when it is
	 * non-null.
	 */
	public ImportMeterRecordService importService;
	public MeterLink meterLink;
	public String meterMacAddress;
	/**
	 * Copied from the argument bundle in A and handed to the service as pairRequested and
	 * connectOnly.
	 */
	public boolean startByListen, bleMode;
	/**
	 * Installed on the root view in s, so the back key cannot close the dialog while the root has
	 * focus.
	 */
	public final HomePowerKeyFilter keyFilter = new HomePowerKeyFilter();
	public final ImportServiceConnection serviceConnection = new ImportServiceConnection(this);
	
	public ImportFragment() {
		super(0);
	}
	
	@Override
	public void p(Activity activity) {
		F = true;
		
		try {
			// A host that does not implement ImportCallback fails here, with a message naming the
			// activity, rather than at the first callback.
			callback = (ImportCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement " + ImportCallback.class.getName());
		}
	}
	
	@Override
	public View s(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.import_record, container, false);
		
		importCircle = (ImageView) view.findViewById(R.id.import_circle);
		descriptionView = (TextView) view.findViewById(R.id.tv_process_description);
		rootLayout = (RelativeLayout) view.findViewById(R.id.root_layout);
		// The root has to take focus, even in touch mode, for its key listener to receive key
		// events.
		rootLayout.setFocusableInTouchMode(true);
		rootLayout.requestFocus();
		descriptionView.setVisibility(RelativeLayout.VISIBLE);
		// Starts from the service's last status text, so a re-created dialog shows where the
		// import stood.
		descriptionView.setText(ImportMeterRecordService.lastStatusText);
		rootLayout.setOnKeyListener(keyFilter);
		
		return view;
	}
	
	@Override
	public void r(Bundle savedInstanceState) {
		super.r(savedInstanceState);
		
		V(false);
	}
	
	@Override
	public void A() {
		super.A();
		
		Bundle bundle = g;
		meterMacAddress = bundle.getString("METER_MAC_ADDRESS");
		startByListen = bundle.getBoolean("START_IMPORT_BY_LISTEN_MODE");
		bleMode = bundle.getBoolean("BLE_MODE");
		
		// When the Bluetooth stack failed, only the error dialog is shown and no receiver is
		// registered, which is why B checks importReceiver for null.
		if (bundle.getBoolean("BLUETOOTH_STACK_FAIL")) {
			showErrorDialog(i(R.string.import_makesure_bt_turn_on));
		} else {
			importReceiver = new ImportReceiver();
			IntentFilter filter = new IntentFilter();
			// Only the actions added here reach ImportReceiver; each one has a branch there.
			filter.addAction("com.velveria.tdlink.bp.READY_START_IMPORT");
			filter.addAction("com.velveria.tdlink.bp.NEED_TO_PAIR_DEVICE");
			filter.addAction("com.velveria.tdlink.bp.UNKNOWN_EXCEPTION");
			filter.addAction("com.velveria.tdlink.bp.NEED_TO_SELECT_ONE_METER_TO_IMPORT");
			filter.addAction("com.velveria.tdlink.bp.CONNECTED_METER_NOT_CORRECT");
			filter.addAction("com.velveria.tdlink.bp.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE");
			filter.addAction("com.velveria.tdlink.bp.EXCEED_RETRY_TIMES");
			filter.addAction("com.velveria.tdlink.bp.NOT_SUPPORT_METER");
			filter.addAction("com.velveria.tdlink.bp.CONNECTING_METER");
			filter.addAction("com.velveria.tdlink.bp.CONNECT_METER_SUCCESS");
			filter.addAction("com.velveria.tdlink.bp.IMPORTING");
			filter.addAction("com.velveria.tdlink.bp.IMPORT_SUCCESSFUL");
			filter.addAction("com.velveria.tdlink.bp.NO_RECORD_TO_IMPORT");
			filter.addAction("com.velveria.tdlink.bp.COMMUICATION_TIMEOUT");
			filter.addAction("com.velveria.tdlink.bp.NOT_SUPPORT_BLUETOOTH");
			filter.addAction("com.velveria.tdlink.bp.FINISH_IMPORT");
			filter.addAction("com.velveria.tdlink.bp.BT_NOT_ENABLED_EXCEPTION");
			filter.addAction("com.velveria.tdlink.bp.TURN_OFF_METER");
			
			// From API 33 the receiver is registered as not exported, so it only receives
			// broadcasts sent from within this app.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				M().registerReceiver(importReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				M().registerReceiver(importReceiver, filter);
			}
		}
	}
	
	@Override
	public void B() {
		super.B();
		
		UiUtils.dismissDialogByTag(g(), "FRAGMENT_ALERT_DIALOG");
		importCircle.clearAnimation();
		// The receiver may be absent: it is never registered after a stack failure, and
		// onServiceDisconnected may already have removed it.
		if (importReceiver != null) {
			c().unregisterReceiver(importReceiver);
			importReceiver = null;
		}
	}
	
	public final void unbindImportService() {
		// Unbinds only when the static flag shows a binding and the service was received. Clearing
		// the flag makes a second terminal broadcast skip the unbind, which Android rejects for a
		// connection that is no longer bound.
		if (ImportMeterRecordService.bound && importService != null) {
			c().getApplicationContext().unbindService(serviceConnection);
			ImportMeterRecordService.bound = false;
		}
	}
	
	public final void showErrorDialog(String msg) {
		// Clears the keep-screen-on state through the host, stops the circle and hides the
		// progress text before the dialog appears.
		callback.clearKeepScreenOn();
		importCircle.clearAnimation();
		descriptionView.setVisibility(RelativeLayout.INVISIBLE);
		
		ImportErrorDialog errorDialog = new ImportErrorDialog();
		Bundle bundle = new Bundle();
		bundle.putString("MESSAGE", msg);
		errorDialog.O(bundle);
		// Shown under the same tag that B dismisses, so leaving the fragment closes it.
		errorDialog.X(g(), "FRAGMENT_ALERT_DIALOG");
	}
	
	public final void showFinished() {
		// The import ended while the dialog was away: the circle stops and the host returns to the
		// main screen, as on FINISH_IMPORT.
		importCircle.clearAnimation();
		callback.returnToMain();
	}
	
	public final void showMessage(String msg) {
		descriptionView.setText(msg);
		descriptionView.setVisibility(RelativeLayout.VISIBLE);
	}
	
	/**
	 * Error dialog that cannot be cancelled. OK ends the import through returnToMain.
	 */
	public static final class ImportErrorDialog extends android.support.v4.app.d_2 {
		public ImportCallback callback;
		public String msg;
		
		@Override
		public Dialog U(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(c(), R.style.AppThemeSystem);
			builder.setTitle(R.string.import_import)
				.setMessage(msg)
				.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.returnToMain();
					}
				}).setCancelable(false);
			return builder.create();
		}
		
		@Override
		public void p(Activity activity) {
			F = true;
			
			try {
				callback = (ImportCallback) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement " + ImportCallback.class.getName());
			}
		}
		
		@Override
		public void r(Bundle savedInstanceState) {
			super.r(savedInstanceState);
			
			// msg comes from the MESSAGE argument set by showErrorDialog, and U uses it as the
			// dialog text.
			msg = g.getString("MESSAGE");
			V(false);
		}
	}
	
	public final class ImportReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Each action is read with an IMPORT_MESSAGE extra, which becomes the description
			// text.
			String msg = intent.getExtras().getString("IMPORT_MESSAGE");
			
			if (n()) {
				// Three outcomes: finishOperation returns to the main screen, error opens the
				// error dialog, and viewVisibility decides whether the text stays shown. Each
				// branch below sets them for its group of actions.
				boolean finishOperation = false, error = false, viewVisibility = true;
				
				if (action.equals("com.velveria.tdlink.bp.NEED_TO_SELECT_ONE_METER_TO_IMPORT")
						|| action.equals("com.velveria.tdlink.bp.NEED_TO_PAIR_DEVICE")
						|| action.equals("com.velveria.tdlink.bp.CONNECTED_METER_NOT_CORRECT")
						|| action.equals("com.velveria.tdlink.bp.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE")
						|| action.equals("com.velveria.tdlink.bp.NOT_SUPPORT_METER")) {
					error = true;
				} else if (action.equals("com.velveria.tdlink.bp.NO_RECORD_TO_IMPORT")) {
					// only the message is shown
				} else if (action.equals("com.velveria.tdlink.bp.BT_NOT_ENABLED_EXCEPTION")
						|| action.equals("com.velveria.tdlink.bp.UNKNOWN_EXCEPTION")
						|| action.equals("com.velveria.tdlink.bp.COMMUICATION_TIMEOUT")
						|| action.equals("com.velveria.tdlink.bp.EXCEED_RETRY_TIMES")) {
					// Connection-level failures release the service before reporting, unlike the
					// meter and pairing errors above, which leave it bound.
					unbindImportService();
					error = true;
				} else if (action.equals("com.velveria.tdlink.bp.IMPORT_SUCCESSFUL")) {
					// Success unbinds but keeps the text visible and opens no dialog.
					unbindImportService();
				} else if (action.equals("com.velveria.tdlink.bp.NOT_SUPPORT_BLUETOOTH")) {
					error = true;
				} else if (action.equals("com.velveria.tdlink.bp.READY_START_IMPORT")
						|| action.equals("com.velveria.tdlink.bp.CONNECTING_METER")
						|| action.equals("com.velveria.tdlink.bp.CONNECT_METER_SUCCESS")
						|| action.equals("com.velveria.tdlink.bp.IMPORTING")) {
					// progress steps keep the description visible
				} else if (action.equals("com.velveria.tdlink.bp.FINISH_IMPORT")
						|| action.equals("com.velveria.tdlink.bp.TURN_OFF_METER")) {
					// Finishing also hides the text and returns to the main screen.
					unbindImportService();
					finishOperation = true;
					viewVisibility = false;
				} else {
					viewVisibility = false;
				}
				
				// The text is set before the visibility check, so even a hidden description holds
				// the latest message.
				descriptionView.setText(msg);
				TextView view = descriptionView;
				if (viewVisibility) {
					if (view.getVisibility() != RelativeLayout.VISIBLE) {
						view.setVisibility(RelativeLayout.VISIBLE);
					}
				} else if (view.getVisibility() != RelativeLayout.INVISIBLE) {
					view.setVisibility(RelativeLayout.INVISIBLE);
				}
				
				// Worked case: COMMUICATION_TIMEOUT unbinds and keeps the text visible, then
				// showErrorDialog hides it again and opens the dialog. FINISH_IMPORT never reaches
				// showErrorDialog.
				if (finishOperation) {
					callback.returnToMain();
				} else if (error) {
					showErrorDialog(msg);
				}
			}
		}
	}
}
