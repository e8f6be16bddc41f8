/*
 * Shows upload progress while a bound UploadRecordService does the upload, and turns its
 * broadcasts into changes on screen. A registers the receiver for eleven actions. Then it either
 * shows the final message at once, when the service's last state is 10 or its last text equals the
 * upload_success string, or it binds the service if it is not bound yet. On connection the
 * fragment stores the service, sets the static flags, starts the spinner and the upload thread and
 * tells the host. B dismisses the dialog, stops the spinner and unregisters the receiver. State is
 * shared through static fields, so the bound flag decides whether a later call binds or unbinds.
 * The ending and error cases go through showMessageDialog.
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
import android.support.v4.app.d_2;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.callback.UploadCallback;
import app.util.UiUtils;

import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.UploadActivity;
import com.velveria.tdlink.bp.UploadRecordService;

public final class UploadFragment extends ThemedDialogFragment {

    /* ---------------- Inner classes ---------------- */

    public final class UploadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            String message = (extras != null) ? extras.getString("UPLOAD_MESSAGE") : null;

            // Each action sets two flags. showDescription keeps the text visible, and popupError
            // opens the dialog. For example, UPLOAD_FAIL sets both, so the text shows and the
            // dialog opens with the same message, while NO_INTERNET sets only popupError, so the
            // text is hidden and the dialog still opens.
            boolean popupError = false;
            boolean showDescription = false;

            // When n() is false, nothing is updated, not even the unbind for FINISH_UPLOAD.
            if (!n()) return;

            if (action.equals("com.velveria.tdlink.bp.UPLOADING")) {
                showDescription = true;
            } else if (action.equals("com.velveria.tdlink.bp.ONE_RECORD_UPLOAD_DONE")) {
                showDescription = true;
            } else if (action.equals("com.velveria.tdlink.bp.UPLOAD_DONE") ||
                       action.equals("com.velveria.tdlink.bp.UPLOAD_FAIL"))
            {
                showDescription = true;
                popupError = true;
            } else if (action.equals("com.velveria.tdlink.bp.NO_RECORD_TO_UPLOAD") ||
                       action.equals("com.velveria.tdlink.bp.UPLOAD_PARAMS_ERROR") ||
                       action.equals("com.velveria.tdlink.bp.UPLOAD_EXCEPTION") ||
                       action.equals("com.velveria.tdlink.bp.NO_INTERNET"))
            {
                popupError = true;
            } else if (action.equals("com.velveria.tdlink.bp.KEEP_SCREEN_ON")) {
                // only hides the description
            } else if (action.equals("com.velveria.tdlink.bp.FINISH_UPLOAD")) {
                // Unbinds only while bound and the service is known. Clearing bound lets A()
                // bind again later.
                if (UploadRecordService.bound && service != null) {
                    // This unbinds through the application context, the same one A binds with;
                    // unbinding a connection that context never bound throws
                    // IllegalArgumentException.
                    c().getApplicationContext().unbindService(connection);

                    UploadRecordService.bound = false;
                    UploadRecordService.suppressBroadcast = false;
                }
            } else if (action.equals("com.velveria.tdlink.bp.CONNECT_FAIL")) {
                popupError = true;
            }

            // KEEP_SCREEN_ON and FINISH_UPLOAD leave both flags false, so they hide the text and
            // open no dialog.
            if (showDescription) {
                if (descriptionView.getVisibility() != View.VISIBLE) {
                    descriptionView.setVisibility(View.VISIBLE);
                }
            } else {
                if (descriptionView.getVisibility() != View.INVISIBLE) {
                    descriptionView.setVisibility(View.INVISIBLE);
                }
            }
            // message is null when the intent carries no extras, and it is still passed here and
            // to the dialog.
            descriptionView.setText(message);

            if (popupError) {
                showMessageDialog(message);
            }
        }
    }

    /**
     * A non-cancelable alert that takes its text from the "MESSAGE" argument; its OK button calls
     * host.finishAndReturnToMain.
     */
    public static final class UploadErrorDialog extends d_2 {

        public UploadCallback host;
        public String message;

        @Override
        public final void p(Activity activity) {
            F = true;
            // If the activity does not implement UploadCallback, the failure happens here, with a
            // message naming the interface, instead of later when host is first used.
            try {
                host = (UploadCallback)activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement " + UploadCallback.class.getName());
            }
        }

        @Override
        public final void r(Bundle savedInstanceState) {
            super.r(savedInstanceState);

            // This is the key showMessageDialog puts into the Bundle it passes to O.
            message = g.getString("MESSAGE");

            V(false);
        }

        @Override
        public final Dialog U(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(c(), R.style.AppThemeSystem);
            builder.setTitle(R.string.setting_upload)
                    .setMessage(message)
                    .setPositiveButton(R.string.common_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    host.finishAndReturnToMain();
                                }
                            })
                    .setCancelable(false);
            return builder.create();
        }
    }

    /* ---------------- UI & runtime state ---------------- */
    public RelativeLayout rootLayout;

    public UploadCallback host;
    public UploadReceiver receiver;
    /**
     * This stays null until onServiceConnected, and the two unbind paths check it together with
     * bound.
     */
    public UploadRecordService service;

    public ImageView circleView;
    public TextView descriptionView;

    /* Listener objects */
    public final KeyBlocker keyListener = new KeyBlocker();

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only with the LocalBinder that UploadRecordService returns.
            UploadRecordService.LocalBinder binder = (UploadRecordService.LocalBinder)service;
            UploadFragment.this.service = binder.getService();

            UploadRecordService.bound = true;
            UploadRecordService.suppressBroadcast = false;

            if (UploadRecordService.bound) {
                Animation rotation = AnimationUtils.loadAnimation(c(), R.anim.rotate_self);
                circleView.startAnimation(rotation);

                // The service gets this connection before its upload thread starts, and the host
                // is marked as running only after that.
                UploadFragment.this.service.serviceConnection = this;
                UploadFragment.this.service.startUploadThread();

                host.markUploadRunning();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the three static flags lets the next A bind again. Setting receiver to null
            // after unregistering stops B from unregistering it a second time, which would throw
            // IllegalArgumentException.
            UploadRecordService.bound = false;
            UploadActivity.uploadRunning = false;
            UploadRecordService.suppressBroadcast = false;

            if (receiver != null) {
                c().unregisterReceiver(receiver);
                receiver = null;
            }
        }
    };

    public UploadFragment() {
        super(0);
    }

    /* ---------------- Lifecycle ---------------- */
    @Override
    public final void A() {
        super.A();

        // A new receiver is made on each call; B unregisters it and sets the field back to null.
        receiver = new UploadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velveria.tdlink.bp.UPLOADING");
        filter.addAction("com.velveria.tdlink.bp.ONE_RECORD_UPLOAD_DONE");
        filter.addAction("com.velveria.tdlink.bp.UPLOAD_DONE");
        filter.addAction("com.velveria.tdlink.bp.UPLOAD_FAIL");
        filter.addAction("com.velveria.tdlink.bp.NO_RECORD_TO_UPLOAD");
        filter.addAction("com.velveria.tdlink.bp.NO_INTERNET");
        filter.addAction("com.velveria.tdlink.bp.UPLOAD_PARAMS_ERROR");
        filter.addAction("com.velveria.tdlink.bp.UPLOAD_EXCEPTION");
        filter.addAction("com.velveria.tdlink.bp.KEEP_SCREEN_ON");
        filter.addAction("com.velveria.tdlink.bp.FINISH_UPLOAD");
        filter.addAction("com.velveria.tdlink.bp.CONNECT_FAIL");

        // On API 33 (TIRAMISU) and later the receiver is registered with RECEIVER_NOT_EXPORTED, so
        // broadcasts from other apps do not reach it; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            M().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            M().registerReceiver(receiver, filter);
        }

        // In this case no binding is started; any existing binding is released, and the service's
        // last message goes straight to the dialog.
        if (UploadRecordService.lastState == 10 ||
                i(R.string.upload_success).equals(UploadRecordService.lastMessageText))
        {
            if (UploadRecordService.bound && service != null) {
                c().getApplicationContext().unbindService(connection);

                UploadRecordService.bound = false;
                UploadRecordService.suppressBroadcast = false;
            }
            showMessageDialog(UploadRecordService.lastMessageText);
        } else {
            // The bound check stops a second bind when A runs again while the service is still
            // bound.
            if (!UploadRecordService.bound) {
                Intent intent = new Intent(c(), UploadRecordService.class);
                c().getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public final void B() {
        super.B();

        // This removes the dialog under the same tag that showMessageDialog uses.
        UiUtils.dismissDialogByTag(g(), "FRAGMENT_ALERT_DIALOG");

        circleView.clearAnimation();
        if (receiver != null) {
            c().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public final void p(Activity activity) {
        F = true;
        try {
            host = (UploadCallback)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + UploadCallback.class.getName());
        }
    }

    @Override
    public final void r(Bundle savedInstanceState) {
        super.r(savedInstanceState);
        V(false);
    }


    @Override
    public final View s(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.tele_health_upload, container, false);

        circleView = (ImageView)rootView.findViewById(R.id.upload_circle);
        descriptionView = (TextView)rootView.findViewById(R.id.tv_process_description);
        rootLayout = (RelativeLayout)rootView.findViewById(R.id.root_layout);
        // Making rootLayout focusable in touch mode and giving it focus lets it receive key
        // events, so KeyBlocker can consume every key except HOME and POWER.
        rootLayout.setFocusableInTouchMode(true);
        rootLayout.requestFocus();

        descriptionView.setVisibility(View.VISIBLE);
        // The text starts from the service's static lastMessageText, so a new view shows the last
        // known progress before any broadcast arrives.
        descriptionView.setText(UploadRecordService.lastMessageText);

        rootLayout.setOnKeyListener(keyListener);
        return rootView;
    }

    /**
     * Called from the receiver and from A. It lets the screen sleep, stops the spinner and hides
     * the text before opening the dialog with msg under "MESSAGE".
     */
    public final void showMessageDialog(String msg) {
        host.allowScreenSleep();
        circleView.clearAnimation();
        descriptionView.setVisibility(View.INVISIBLE);

        UploadErrorDialog dialog = new UploadErrorDialog();
        Bundle args = new Bundle();
        args.putString("MESSAGE", msg);
        dialog.O(args);
        dialog.X(g(), "FRAGMENT_ALERT_DIALOG");
    }
}
