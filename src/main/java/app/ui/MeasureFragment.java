/*
 * Runs a measurement screen that binds MeasurementService and shows the progress the service
 * broadcasts. p reads the meter address, mode and flags from g and, in listen mode, calls
 * startMeasurement, which may bind the service; serviceConnection then configures it and starts
 * the shared MeasurementThread. A registers MeasureReceiver and B unregisters it. In between, the
 * receiver turns MEASURING messages into the value text, the chart and the bar drawn by updateBar,
 * which needs the height measured by layoutListener. A retry broadcast asks the user and writes
 * the answer to the service's workState, while finish and turn-off broadcasts unbind and return to
 * main, the latter first showing ErrorDialogFragment for an error code. Binding and worker state
 * is shared through MeasurementService's static fields sIsBound, sThread and sWorkerRunning.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.callback.ImportCallback;
import app.callback.MeasureCallback;
import app.config.MeterLink;
import app.util.ChainedClickListener;
import app.util.PreferenceStore;
import app.util.UiUtils;

import com.velveria.tdlink.bp.MeasurementActivity;
import com.velveria.tdlink.bp.MeasurementService;
import com.velveria.tdlink.bp.MonitorMeterConnectionService;
import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.view.BPMeasureView;

/**
 * The Class MeasureFragment.
 */
public final class MeasureFragment extends ThemedDialogFragment {

    /**
     * Arguments are supplied by newInstance rather than here; p later reads them back from g under
     * the same keys.
     */
    public MeasureFragment() {
        super(0);
    }

    /**
     * Stores the meter address, mode, BLE flag and listen flag under the string keys that p reads;
     * a mode of 0 passed here is replaced by 6 in p.
     */
    public static MeasureFragment newInstance(String meterMac, int measurementMode, boolean bleMode, boolean listenMode) {
        MeasureFragment fragment = new MeasureFragment();
        Bundle bundle = new Bundle();
        bundle.putString("METER_MAC_ADDRESS", meterMac);
        bundle.putInt("MEASUREMENT_MODE", measurementMode);
        bundle.putBoolean("START_MEASUREMENT_BY_LISTEN_MODE", listenMode);
        bundle.putBoolean("BLE_MODE", bleMode);
        fragment.O(bundle);
        return fragment;
    }// newInstance

    /** The measurement mode. */
    public int measurementMode;

    /** The meter mac. */
    public String meterMac;

    /** The bar full height. */
    public int barFullHeight;

    /** The listen mode. */
    public boolean listenMode;

    /** The ble mode. */
    public boolean bleMode;

    /** The receiver. */
    public MeasureReceiver receiver;

    /** The measurement service. */
    public MeasurementService measurementService;

    /** The callback. */
    public MeasureCallback callback;

    /** The meter. */
    public MeterLink meter;

    /** The root layout. */
    public RelativeLayout rootLayout;

    /** The desc text. */
    public TextView descText;

    /** The second desc text. */
    public TextView descText2;

    /** The sec text. */
    public TextView secText;

    /**
     * Extra texts for the second phase: MEASURING hides them and MEASURING_SECOND shows them, and
     * both paths skip them when descText3 is null.
     */
    public TextView descText3;
    public TextView descText4;


    /** The value text. */
    public TextView valueText;

    /** The bar image. */
    public ImageView barImage;

    /** The bar high image. */
    public ImageView barHighImage;

    /** The stop button. */
    public ImageButton stopButton;

    /** The sys view. */
    public BPMeasureView sysView;

    /**
     * Copies the values from g into fields and takes the activity as the MeasureCallback; a
     * failing cast is rethrown with a message naming the interface the activity must implement.
     */
    @Override
    public void p(Activity activity) {
        F = true;
        try {
            meterMac = g.getString("METER_MAC_ADDRESS");
            measurementMode = g.getInt("MEASUREMENT_MODE");
            // Mode 0 is rewritten to 6 in the field and written back to g, so any later read of g
            // sees 6 too; mode 6 later turns on the service's demo mode.
            if (measurementMode == 0) {
            	measurementMode = 6;
            	g.putInt("MEASUREMENT_MODE", 6);
            }
            listenMode = g.getBoolean("START_MEASUREMENT_BY_LISTEN_MODE");
            bleMode = g.getBoolean("BLE_MODE");
            callback = (MeasureCallback) activity;

            // Listen mode starts measuring at once; the meter == null test keeps a repeat call
            // from starting again after startMeasurement has stored a meter.
            if (listenMode && meter == null) {
                startMeasurement(meterMac, measurementMode, listenMode);
            }

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + MeasureCallback.class.getName());
        }
    }// p

    @Override
    public void r(Bundle savedInstanceState) {
        super.r(savedInstanceState);

        V(false);

    }// r

    /**
     * Inflates the layout, caches the views that the receiver and updateBar write to, attaches the
     * three listeners, and shows a zero in the unit chosen by the PRESSURE_UNIT preference.
     */
    @Override
    public View s(LayoutInflater inflater, ViewGroup container) {

        View rootView = inflater.inflate(R.layout.home2, container, false);

        // Set fields
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.root);
        descText = (TextView) rootView.findViewById(R.id.tv_desc);
        descText2 = (TextView) rootView.findViewById(R.id.tv_desc2);
        secText = (TextView) rootView.findViewById(R.id.tv_sec);
        descText3 = (TextView) rootView.findViewById(R.id.tv_desc3);
        descText4 = (TextView) rootView.findViewById(R.id.tv_desc4);
        valueText = (TextView) rootView.findViewById(R.id.tv_value);
        sysView = (BPMeasureView) rootView.findViewById(R.id.iv_sys);
        stopButton = (ImageButton) rootView.findViewById(R.id.ib_stop);
        barHighImage = (ImageView) rootView.findViewById(R.id.iv_bar_high);
        barImage = (ImageView) rootView.findViewById(R.id.iv_bar);

        // Set listeners. -1 marks the bar height as unknown, so updateBar drops progress until the
        // layout listener has measured this view's bar.
        barFullHeight = -1;
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        rootLayout.setOnKeyListener(keyListener);
        stopButton.setOnClickListener(stopListener);

        // Disable function of key back
        rootLayout.setFocusableInTouchMode(true);
        // Key listeners only receive events while their view has focus, so the root must be
        // focusable in touch mode and focused for keyListener to act.
        rootLayout.requestFocus();

        // Reset value
        final boolean isKpa = String.valueOf(PreferenceStore.getPreference(c(), "PRESSURE_UNIT", "0")).equals("1");
        String initialValue = isKpa ? "0.0" : "0";
        valueText.setText(initialValue);

        return rootView;

    }// s

    /** The on global layout listener. */
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        // Global layout fires on every pass; this waits until barImage has a real height, keeps it
        // as barFullHeight, and removes itself so it is measured only once. It then collapses the
        // bar to zero height and hides the high marker, so progress starts empty.
        @Override
        public void onGlobalLayout() {
            // Must compute the height after the layout been generated completely
            if (barHighImage != null && barImage.getHeight() > 0) {
                rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                barFullHeight = barImage.getHeight();

                ViewGroup.LayoutParams params = barImage.getLayoutParams();
                params.height = 0;
                barImage.setLayoutParams(params);
                barHighImage.setVisibility(View.INVISIBLE);
            }
        }
    };// layoutListener

    /** The key listener. */
    public final BackKeyGuard keyListener = new BackKeyGuard();

    /** The stop listener. */
    public final View.OnClickListener stopListener = new View.OnClickListener() {

        // Acts only when the shared worker thread exists, is flagged running and its owner has a
        // meter, so a press with no measurement under way changes nothing.
        @Override
        public void onClick(View view) {
            if (MeasurementService.sThread != null && MeasurementService.sWorkerRunning && MeasurementService.sThread.owner.meter != null) {
                MeasurementService.sThread.sampleIndex = 1;
            }
        }
    };// stopListener

    /** Registers the measurement receiver. */
    @Override
    public void A() {
        // A new receiver is built on each call and listens for all twelve service actions that
        // onReceive dispatches on.
        super.A();

        receiver = new MeasureReceiver();
	    IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction("com.velveria.tdlink.bp.READY_START_MEASUREMENT");
	        intentFilter.addAction("com.velveria.tdlink.bp.UNKNOWN_EXCEPTION");
	        intentFilter.addAction("com.velveria.tdlink.bp.EXCEED_RETRY_TIMES");
	        intentFilter.addAction("com.velveria.tdlink.bp.MEASURING");
	        intentFilter.addAction("com.velveria.tdlink.bp.MEASURING_SECOND");
	        intentFilter.addAction("com.velveria.tdlink.bp.MEASUREMENT_SUCCESSFUL");
	        intentFilter.addAction("com.velveria.tdlink.bp.COMMUICATION_TIMEOUT");
	        intentFilter.addAction("com.velveria.tdlink.bp.INTENT_RETRY_MEASUREMENT");
	        intentFilter.addAction("com.velveria.tdlink.bp.FINISH_MEASUREMENT");
	        intentFilter.addAction("com.velveria.tdlink.bp.BT_NOT_ENABLED_EXCEPTION");
	        intentFilter.addAction("com.velveria.tdlink.bp.NOT_SUPPORT_METER");
	        intentFilter.addAction("com.velveria.tdlink.bp.TURN_OFF_METER");
        // From TIRAMISU on, the receiver is registered as RECEIVER_NOT_EXPORTED so broadcasts from
        // other apps do not reach it; older versions register without the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            M().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            M().registerReceiver(receiver, intentFilter);
        }

    }// A

    /** Dismisses the error dialog and unregisters the receiver. */
    @Override
    public void B() {
        super.B();

        // Dismiss ErrorDialog
        UiUtils.dismissDialogByTag(g(), "FRAGMENT_ALERT_DIALOG");

        // Unregistering a receiver twice throws IllegalArgumentException, so the field is checked
        // first and cleared afterwards; onServiceDisconnected follows the same rule.
        if (receiver != null) {
            c().unregisterReceiver(receiver);
            receiver = null;
        }

    }// B

    /**
	 * Start measurement.
	 *
	 * @param meterMac             the meter mac
	 * @param measurementMode      the measurement mode
	 * @param listenMode           the listen mode
	 */
    public void startMeasurement(String meterMac, int measurementMode, boolean listenMode) {
	    // Stores the parameters, rereads BLE_MODE from g, then branches on
	    // MeasurementService.sLastMessageWhat: 9 or 12 unbinds and returns to main instead of
	    // measuring. Otherwise it binds only when there is a meter, a non-empty MAC and no
	    // existing binding, and serviceConnection does the rest of the setup.
	    meter = callback.getMeterInfo();
	    this.meterMac = meterMac;
	    this.listenMode = listenMode;

        bleMode = g.getBoolean("BLE_MODE");
        this.measurementMode = measurementMode;

        if (callback != null) {
	        meter = callback.getMeterInfo();
            if (MeasurementService.sLastMessageWhat == 9
                    || MeasurementService.sLastMessageWhat == 12) {
                unbindMeasurementService();
                callback.returnToMain();
            } else {
                if (meter != null && !TextUtils.isEmpty(this.meterMac) && !MeasurementService.sIsBound) {
                    Intent serviceIntent = new Intent(c(), MeasurementService.class);
                    // Binding through the application context keeps the binding independent of the
                    // activity, and unbindMeasurementService unbinds through the same context, as
                    // unbindService requires.
                    Context appContext = c().getApplicationContext();
                    appContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            }
	    }
    }// startMeasurement

    /** The service connection. */
    public final ServiceConnection serviceConnection = new ServiceConnection() {

        // Copies the meter, address, mode and flags into the service and fixes the meter's timing
        // values. Demo mode is on for mode 6 or whenever
        // MonitorMeterConnectionService.meterDetected is set. A MeasurementThread is started only
        // when sThread is null and no worker runs, so a reconnect does not start a second one.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            MeasurementService.LocalBinder binder = (MeasurementService.LocalBinder) iBinder;
            measurementService = binder.getService();
            MeasurementService.sIsBound = true;
            measurementService.uploadConnection = this;
            measurementService.meter = meter;

            measurementService.meter.receiveTimeout = 10000;
            measurementService.meter.waitSeconds = 60;
            measurementService.meter.retrySeconds = 30;


            measurementService.deviceAddress = meterMac;
            measurementService.meterType = measurementMode;
	        MeasurementService.sDemoMode = measurementService.meterType == 6;
	        if (MonitorMeterConnectionService.meterDetected) {
		        MeasurementService.sDemoMode = true;
	        }
	        measurementService.running = listenMode;
            measurementService.connected = bleMode;
            if (MeasurementService.sThread == null && !MeasurementService.sWorkerRunning) {
                (MeasurementService.sThread = measurementService.new MeasurementThread()).start();
            }
            callback.onMeasurementStarted();
        }

        // Resets the static bound flag and MeasurementActivity.measuring and unregisters the
        // receiver; clearing the field makes a later B skip its own unregister.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            MeasurementService.sIsBound = false;
            MeasurementActivity.measuring = false;
            if (receiver != null) {
                c().unregisterReceiver(receiver);
                receiver = null;
            }
        }
    };// serviceConnection

    /**
	 * Unbind measurement service.
	 */
    public void unbindMeasurementService() {
        // Does nothing unless this fragment holds a service and the static flag reports a binding,
        // so repeat calls after unbinding pass through. The flag is cleared here because
        // unbindService does not trigger onServiceDisconnected.
        if (measurementService != null && MeasurementService.sIsBound) {
            Context appContext = c().getApplicationContext();
            appContext.unbindService(serviceConnection);
            MeasurementService.sIsBound = false;
        }
    }// unbindMeasurementService

    /**
	 * The Class ErrorDialogFragment.
	 */
    public static final class ErrorDialogFragment extends android.support.v4.app.d_2 {

        /** The callback. */
        public MeasureCallback callback;

        /** The message. */
        public String message;

        /**
         * Builds the error dialog from the message that r read; its OK button sends the user back
         * through callback.returnToMain.
         */
        @Override
        public Dialog U(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(c(), R.style.AppThemeSystem);
            builder.setTitle(R.string.common_error).setMessage(message).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    callback.returnToMain();
                }
            }).setCancelable(false);

            return builder.create();
        }// U

        /**
         * Takes the activity as the MeasureCallback that the OK button uses; the activity must
         * implement it or the cast fails.
         */
        @Override
        public void p(Activity activity) {
            F = true;
            try {
                callback = (MeasureCallback) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement " + ImportCallback.class.getName());
            }
        }// p

        /**
         * The receiver stores the error text under MESSAGE before showing this dialog, and r reads
         * it back here from g.
         */
        @Override
        public void r(Bundle savedInstanceState) {
            super.r(savedInstanceState);

            // Set fields
            message = g.getString("MESSAGE");

            V(false);
        }// r
    }// ErrorDialogFragment

    /**
	 * Update the height of the bar.
	 *
	 * @param fragment     the fragment
	 * @param progressRate the progress rate
	 */
    public static void updateBar(MeasureFragment fragment, int progressRate) {
        // The bar spans 190 units. With barFullHeight 300, one unit is about 1.58 px, so
        // progressRate 100 gives (int) 157.89 = 157 px; 190 or more fills the bar and shows
        // barHighImage, and 0 collapses it.
        int scaleRate = 190;

        if (fragment.barImage != null && fragment.barFullHeight != -1) {
            float heightOfOneUnit = fragment.barFullHeight / (float) scaleRate;
            int progressHeight;
            if (progressRate >= scaleRate) {
                progressHeight = fragment.barFullHeight;
                fragment.barHighImage.setVisibility(View.VISIBLE);
            } else {
                progressHeight = (int) (progressRate * heightOfOneUnit);
                fragment.barHighImage.setVisibility(View.INVISIBLE);
            }
            ViewGroup.LayoutParams params = fragment.barImage.getLayoutParams();
            params.height = progressHeight;
            fragment.barImage.setLayoutParams(params);
        }
    }// updateBar

    /**
	 * The Class MeasureReceiver.
	 */
    public final class MeasureReceiver extends BroadcastReceiver {

        /**
         * Every broadcast must carry extras, since getExtras() is used without a check. All
         * handling is skipped when n() returns false.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = intent.getExtras().getString("MEASUREMENT_MESSAGE");

		    if (n()) {
                boolean showError = false;

                // These seven actions are registered but only fall through here, leaving showError
                // false.
                if (action.equals("com.velveria.tdlink.bp.EXCEED_RETRY_TIMES")
                        || action.equals("com.velveria.tdlink.bp.COMMUICATION_TIMEOUT")
                        || action.equals("com.velveria.tdlink.bp.UNKNOWN_EXCEPTION")
                        || action.equals("com.velveria.tdlink.bp.BT_NOT_ENABLED_EXCEPTION")
                        || action.equals("com.velveria.tdlink.bp.NOT_SUPPORT_METER")
                        || action.equals("com.velveria.tdlink.bp.MEASUREMENT_SUCCESSFUL")
                        || action.equals("com.velveria.tdlink.bp.READY_START_MEASUREMENT")) {
                    // Nothing to update for these states
                } else if (action.equals("com.velveria.tdlink.bp.MEASURING")) {
                    // The MEASURING message is colon-separated, for example "120:120:850:120:1".
                    // Field [0] is the shown value and [1] is the bar progress (mmHg). Field [2] is
                    // the wave sample, the curve the chart draws, [3] the pressure, and [4] is "1"
                    // when those points are charted. At least five fields are required.
                    String[] values = message.split(":");

                    // text
                    descText.setVisibility(View.VISIBLE);
                    descText2.setVisibility(View.INVISIBLE);
                    secText.setVisibility(View.INVISIBLE);
                    if (descText3 != null) {
                        descText3.setVisibility(View.INVISIBLE);
                        descText4.setVisibility(View.INVISIBLE);
                    }

                    if (measurementMode == 0){
                        measurementMode = 6;
                    }
                    // Only modes 1, 4 and 6 update the value, chart and bar; for other modes a
                    // MEASURING message only switches the texts.
                    if (measurementMode == 1
                            || measurementMode == 4
                            || measurementMode == 6) {

                        // For "120:120:850:120:1", the value text shows 120, 850 is parsed into
                        // pressure and added to chart.values, 120 is parsed into pulse and added
                        // to chart.samples, and the bar goes to 120 of 190 units. Integer.valueOf
                        // throws on a non-numeric field.
                        final boolean canPrintGraph = values[4].equals("1");
                        valueText.setText(values[0]);
                        if (canPrintGraph) {
                            BPMeasureView chart = sysView;
                            int pressure = Integer.valueOf(values[2]);
                            int pulse = Integer.valueOf(values[3]);
                            // Drop the oldest point once the chart is full
                            if (chart.samples.size() == chart.visibleCount) {
                                chart.samples.remove(chart.visibleCount - 1);
                                chart.values.remove(chart.visibleCount - 1);
                            }
                            // Points go in at index 0, so the lists run newest first and the index
                            // removed above holds the oldest; values and samples change together
                            // and stay the same length.
                            chart.values.add(0, Integer.valueOf(pressure));
                            chart.samples.add(0, Integer.valueOf(pulse));
                            chart.invalidate();
                        }
                        updateBar(MeasureFragment.this, Integer.valueOf(values[1]));
                    }
                } else if (action.equals("com.velveria.tdlink.bp.MEASURING_SECOND")) {
                    // Begins the second phase: the chart, value and bar are emptied and the
                    // second-phase texts shown, with the message itself displayed in secText.
                    BPMeasureView chart = sysView;
                    chart.samples.clear();
                    chart.values.clear();
                    chart.invalidate();
                    valueText.setText("");

                    descText.setVisibility(View.INVISIBLE);
                    descText2.setVisibility(View.VISIBLE);
                    secText.setVisibility(View.VISIBLE);
                    secText.setText(message);
                    if (descText3 != null) {
                        descText3.setVisibility(View.VISIBLE);
                        descText4.setVisibility(View.VISIBLE);
                    }

                    updateBar(MeasureFragment.this, 0);
                } else if (action.equals("com.velveria.tdlink.bp.INTENT_RETRY_MEASUREMENT")) {
                    // Asks whether to retry: yes sets the service's workState to 2 and clears the
                    // chart, value and bar, while no sets it to 0. measurementService must already
                    // be set by onServiceConnected when the user answers.
                    Context dialogContext = c();
                    String question = dialogContext.getString(R.string.measure_retry);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                getOuter().measurementService.workState = 2;
                                BPMeasureView chart = getOuter().sysView;
                                chart.samples.clear();
                                chart.values.clear();
                                chart.invalidate();
                                getOuter().valueText.setText("");
                                updateBar(getOuter(), 0);
                            } else {
                                getOuter().measurementService.workState = 0;
                            }
                        }
                    };// listener

                    AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext, R.style.AppThemeSystem);
                    ChainedClickListener chainedListener = new ChainedClickListener(listener);
                    builder.setTitle(R.string.common_confirm).setMessage(question)
                            .setNegativeButton(R.string.common_no, chainedListener)
                            .setPositiveButton(R.string.common_yes, chainedListener);
                    // The builder's dialog is not cancelable, so back or an outside touch cannot
                    // close it and one of the two buttons must be chosen.
                    builder.setCancelable(false).show();
                } else if (action.equals("com.velveria.tdlink.bp.FINISH_MEASUREMENT")) {
                    // Finishing unbinds before leaving so the service is not left bound to the
                    // application context.
                    unbindMeasurementService();
                    callback.returnToMain();
                } else if (action.equals("com.velveria.tdlink.bp.TURN_OFF_METER")) {
                    unbindMeasurementService();
                    // message must hold a decimal integer here. -1 returns to main with no dialog;
                    // codes 1, 4, 10, 11 and 14 pick their own error strings, and any other code,
                    // such as 7, keeps measure_unknow_error.
                    final int errorCode = Integer.valueOf(message);
                    if (errorCode != -1) {
                        int error = R.string.measure_unknow_error;
                        switch (errorCode) {
						case 1:
							error = R.string.measure_inflation_error;
							break;
						case 4:
							error = R.string.measure_measure_error;
							break;
						case 11:
							error = R.string.measure_bat_low;
							break;
						case 10:
							error = R.string.measure_eeprom_not_response;
							break;
						case 14:
							error = R.string.measure_cal_data_incorrect;
							break;
						default:
							break;
		                }
                        // The chosen string resource goes through i(error) and replaces message,
                        // which the dialog below shows.
                        message = i(error);
                        showError = true;
                    } else {
                        callback.returnToMain();
                    }
                }

                // Only the TURN_OFF_METER branch with a code other than -1 sets showError. The
                // dialog is shown under the tag FRAGMENT_ALERT_DIALOG, the same tag B uses to
                // dismiss it.
                if (showError) {
                    callback.clearKeepScreenOn();

                    ErrorDialogFragment alertFragment = new ErrorDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("MESSAGE", message);
                    alertFragment.O(args);
                    alertFragment.X(g(), "FRAGMENT_ALERT_DIALOG");
                }
            }
        }// onReceive

	    /**
	     * Inside the anonymous retry listener, this refers to the listener itself, so the listener
	     * reaches the fragment through this method.
	     */
	    MeasureFragment getOuter() {
		    return MeasureFragment.this;

        }// getOuter
    }// MeasureReceiver
}// MeasureFragment
