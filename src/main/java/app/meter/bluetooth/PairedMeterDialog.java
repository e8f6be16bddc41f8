/*
 * Lets the user pick a paired Bluetooth meter and hands its address to the host, which must
 * implement MeterAddressListener. The first show() call only starts a PairedDeviceLoader thread.
 * That thread filters the bonded devices by name and posts progress, result or error messages to
 * DialogHandler. On a non-empty result the handler sets devicesReady and calls show() again, which
 * now really displays the list, or picks the meter at once if there is only one. Empty results and
 * failures end in an AlertMessageFragment instead of the list.
 */
package app.meter.bluetooth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.d_2;
import android.support.v4.app.f_2;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.TDLinkActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.exception.BluetoothInitException;
import app.callback.MeterAddressListener;
import app.common.ValueFormatter;

public final class PairedMeterDialog extends Dialog {
    /**
     *  host activity
     */
    public final f_2 host;
    /**
     * message handler
     */
    public final DialogHandler messageHandler = new DialogHandler(this);
    /**
     * Null until the first load and again after every handler result, so each new load in show()
     * builds a fresh thread.
     */
    public PairedDeviceLoader loaderThread;
    /**
     * Set by the handler just before it calls show() so that call displays the dialog; show()
     * clears it every time, so the next show() loads again.
     */
    public boolean devicesReady;
    public ProgressDialog progressDialog;
    public ListView deviceList = null;
    public Button cancelButton;

    /**
     * Written by the loader thread and then read by the handler for the list names, the
     * single-meter shortcut and click positions.
     */
    public List<BluetoothDevice> devices;

    public PairedMeterDialog(f_2 owner) {
        super(owner);
        host = owner;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void show() {
        // Runs on every call, so deviceList and cancelButton are rebuilt and the handler fills the
        // ListView created by its own show() call.
        setContentView(R.layout.listview_dialog);

        deviceList = (ListView) findViewById(R.id.lv_content);
        cancelButton = (Button) findViewById(R.id.btn_cancel);

        deviceList.setOnItemClickListener(itemClickListener);
        cancelButton.setOnClickListener(cancelListener);


        // With Bluetooth off, the static activity flag records that enabling was requested, and
        // nothing is loaded or shown.
        if (!ValueFormatter.getBluetoothAdapter().isEnabled()) {
            TDLinkActivity.bluetoothEnableRequested = true;
            return;
        }

        // Only show the dialog once the devices are loaded; otherwise load them first
        boolean ready = devicesReady;
        devicesReady = false;

        if (!ready) {
            // A Thread can start only once, so the handler clears loaderThread after each result and
            // the next load creates a fresh loader.
            if (loaderThread == null) {
                loaderThread = new PairedDeviceLoader();
            }
            // Returns without showing; the dialog appears only when the handler calls show() again
            // after a successful load.
            loaderThread.start();
            return;
        }

        // Reached only from the handler's second call, made after devicesReady was set to true.
        super.show();
    }

    /**
     * Listener for clicking on devices in the ListView
     */
    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes devices directly because the adapter's names are copied from
            // devices in the same order.
            String address = devices.get(position).getAddress();
            // An address of "N/A" or an empty one is not passed to the host, but the dialog still
            // closes.
            if (!address.equals("N/A") && !TextUtils.isEmpty(address)) {
                ((MeterAddressListener) host).onMeterAddressSelected(address);
            }
            dismiss();
        }
    };

    public final View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * Background thread that loads the paired devices that can be used for import
     */
    public final class PairedDeviceLoader extends Thread {
        @Override
        public void run() {
            try {
                // Posted first so the spinner shows while the bonded devices are read and
                // filtered.
                messageHandler.sendEmptyMessage(DialogHandler.MSG_CREATE_PROGRESS_DIALOG);

                Bundle bundle = new Bundle();
                // May throw BluetoothInitException, which the first catch below turns into
                // MSG_DEVICE_NOT_SUPPORT.
                devices = ValueFormatter.getBondedDevices();

                // Walks backwards so remove(i) never shifts an entry that has not been visited
                // yet. Only the supported meters stay, so devices matches pairedMeters below.
                for (int i = devices.size() - 1; i >= 0; i--) {
                    BluetoothDevice bluetoothDevice = devices.get(i);
                    // A device stays only if its lowercased name contains the first keyword and
                    // none of the four excluded ones; a name holding both the first and the third
                    // keyword is removed.
                    if (!bluetoothDevice.getName().toLowerCase().contains("velveria") ||
                            bluetoothDevice.getName().toLowerCase().contains("diamond") ||
                            bluetoothDevice.getName().toLowerCase().contains("fora") ||
                            bluetoothDevice.getName().toLowerCase().contains("test-") ||
                            bluetoothDevice.getName().toLowerCase().contains("tng")) {
                        devices.remove(i);
                    }
                }

                ArrayList<String> pairedMeters = new ArrayList<String>();
                // Uses the locale from the resource configuration, while the filter above
                // lowercases with the default locale.
                Locale defaultLocale = getContext().getResources().getConfiguration().locale;
                for (BluetoothDevice item : devices) {
                    String itemName = item.getName();
                    String itemNameLowercaseString = itemName.toLowerCase(defaultLocale);

                    boolean isSupport = false;

                    isSupport = itemNameLowercaseString.contains("velveria")
                            || itemNameLowercaseString.contains("diamond")
                            || itemNameLowercaseString.contains("fora");

                    if (isSupport) {
                        // Stored as name/address, the form the handler later splits on "/".
                        pairedMeters.add(item.getName() + "/" + item.getAddress());
                    }
                }

                // With no supported meter paired, the activate-Bluetooth alert is shown.
                if (devices.size() > 0) {
                    // obtainMessage takes a Message already targeted at this handler; the bundle
                    // carries the list across to the handler's thread.
                    Message message = messageHandler.obtainMessage(DialogHandler.MSG_CREATE_DEVICE_LIST);
                    bundle.clear();
                    bundle.putStringArrayList("PAIRED_METER", pairedMeters);
                    message.setData(bundle);
                    messageHandler.sendMessage(message);
                } else {
                    // The handler shows the activate-Bluetooth alert for this case.
                    messageHandler.sendEmptyMessage(DialogHandler.MSG_ENABLE_BT_FOR_BLE_PAIRING);
                }
            } catch (BluetoothInitException e) {
                Log.e(PairedMeterDialog.class.getName(), "not support bluetooth", e);
                messageHandler.sendEmptyMessage(DialogHandler.MSG_DEVICE_NOT_SUPPORT);
            } catch (Exception e) {
                Log.e(PairedMeterDialog.class.getName(), "get paried meter error", e);
                messageHandler.sendEmptyMessage(DialogHandler.MSG_GENERAL_ERROR);
            }
        }
    }

    /**
     * Handler for this dialog
     */
    public final class DialogHandler extends Handler {
        /**
         * Message type sent when no paired devices were found
         */
        public static final int MSG_ENABLE_BT_FOR_BLE_PAIRING = 4;
        /**
         * Message type sent when the device does not support bluetooth
         */
        private static final int MSG_DEVICE_NOT_SUPPORT = 2;
        /**
         * message type to create progress dialog
         */
        private static final int MSG_CREATE_PROGRESS_DIALOG = 3;
        /**
         * message type to create paired device list
         */
        private static final int MSG_CREATE_DEVICE_LIST = 0;
        /**
         * Message type sent when loading the paired devices fails
         */
        private static final int MSG_GENERAL_ERROR = 1;
        /**
         * {@link PairedMeterDialog} this handler is attached to
         */
        public final WeakReference<PairedMeterDialog> dialogRef;

        /**
         * Creates a new DialogHandler
         *
         * @param dialog dialog to attach to this handler
         */
        public DialogHandler(PairedMeterDialog dialog) {
            // Holds the dialog weakly so a queued message does not keep it alive; handleMessage
            // drops messages once it has been collected.
            this.dialogRef = new WeakReference<PairedMeterDialog>(dialog);
        }

        /**
         * Wraps the text in a new AlertMessageFragment under the "MESSAGE" key, the key the
         * fragment reads back in r.
         */
        public void showAlert(String alertText) {
            AlertMessageFragment f = new AlertMessageFragment();
            Bundle args = new Bundle();
            args.putSerializable("MESSAGE", alertText);
            f.O(args);
            f.X(host.p(), "FRAGMENT_ALERT_DIALOG");
        }

        @Override
        public void handleMessage(Message msg) {
            PairedMeterDialog dialog = dialogRef.get();
            if (dialog == null) {
                return;
            }
            String pairedMeters[] = null;
            String pairedAddresses[] = null;
            String alertText = "";
            switch (msg.what) {
                case MSG_ENABLE_BT_FOR_BLE_PAIRING:
                    // Clears readiness, closes any spinner and nulls loaderThread so the next
                    // show() starts a new loader.
                    dialog.devicesReady = false;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    showAlert(host.getString(R.string.import_activate_bt));
                    if (loaderThread != null) {
                        loaderThread = null;
                    }
                    return;
                case MSG_CREATE_PROGRESS_DIALOG:

                    // The spinner is built once and then reused; it cannot be cancelled, so it
                    // stays until a result or error message dismisses it.
                    if (dialog.progressDialog == null) {
                        dialog.progressDialog = new ProgressDialog(host);
                    }
                    dialog.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    dialog.progressDialog.setMessage(host.getString(R.string.import_load_meter));
                    dialog.progressDialog.setCancelable(false);
                    dialog.progressDialog.show();
                    return;
                case MSG_CREATE_DEVICE_LIST:
                    final Bundle data = msg.getData();
                    final ArrayList<String> pairedDevices = data.getStringArrayList("PAIRED_METER");

                    // An empty list leaves both arrays null, which routes control to the
                    // activate-Bluetooth alert below.
                    if (pairedDevices.size() > 0) {
                        // Split each entry into name and address
                        Locale defaultLocale = host.getResources().getConfiguration().locale;
                        ArrayList<String> pairedNames = new ArrayList<String>();
                        ArrayList<String> addresses = new ArrayList<String>();
                        for (String rawPairedDevice : pairedDevices) {
                            // For example "Meter 1/00:11:22:33:44:55" gives the name "Meter 1" and
                            // the address "00:11:22:33:44:55"; the address is kept lowercased.
                            String[] parts = rawPairedDevice.split("/");
                            pairedNames.add(parts[0] + "/" + parts[1]);
                            String address = parts[1].toLowerCase(defaultLocale);
                            addresses.add(address);
                        }

                        // Convert the lists to arrays
                        if (pairedNames.size() > 0) {
                            pairedMeters = new String[pairedNames.size()];
                            pairedNames.toArray(pairedMeters);
                        }
                        if (addresses.size() > 0) {
                            pairedAddresses = new String[addresses.size()];
                            addresses.toArray(pairedAddresses);
                        }
                    }
                    // Dismiss the progress dialog
                    if (dialog.progressDialog != null) {
                        dialog.progressDialog.dismiss();
                    }
                    // Cleared so that a later show() creates a new thread.
                    if (loaderThread != null) {
                        loaderThread = null;
                    }
                    // Make sure the list isn't null and the length of the list is > 0
                    if (pairedMeters != null && pairedAddresses != null) {
                        dialog.devicesReady = true;

                        // Calls back into show(), which sees devicesReady true, clears it and
                        // displays the dialog with a freshly set layout.
                        dialog.show();
                        // removeAllViews runs only when the ListView still holds an adapter with
                        // items.
                        if (deviceList.getAdapter() != null && deviceList.getAdapter().getCount() > 0) {
                            deviceList.removeAllViews();
                        }

                        // The shown names come from devices, not from the split arrays, and carry
                        // no address.
                        ArrayList<String> names = new ArrayList<>();

                        for (int i = 0; i < devices.size(); i++) {
                            names.add(devices.get(i).getName());
                        }

                        // With a single meter the user is not asked: its address goes straight to
                        // the host and the dialog closes after a brief show.
                        if (names.size() == 1) {
                            String address = devices.get(0).getAddress();
                            if (!address.equals("N/A") && !TextUtils.isEmpty(address)) {
                                ((MeterAddressListener) host).onMeterAddressSelected(address);
                            }
                            dismiss();
                            return;
                        }

                        DeviceListAdapter adapter = new DeviceListAdapter(getContext(), names);
                        deviceList.setAdapter(adapter);
                        // Scrolls to the first entry of the new list.
                        deviceList.setSelection(0);

                        return;
                    } else {
                        // Reached when the loader found devices but the bundle list it sent was
                        // empty.
                        dialog.devicesReady = false;
                        alertText = host.getString(R.string.import_activate_bt);
                    }
                    break;
                // Both failure kinds show the same not-supported text.
                case MSG_GENERAL_ERROR:
                case MSG_DEVICE_NOT_SUPPORT:
                    dialog.devicesReady = false;
                    // Dismiss the progress dialog
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Cleared so a later show() creates a new loader thread.
                    loaderThread = null;
                    // Show the alert text
                    alertText = host.getString(R.string.import_mobile_not_suport);
                    break;
                // Message codes not listed here are ignored.
                default:
                    return;
            }

            // Reached only from the two branches that break, each with its own alert text.
            showAlert(alertText);
        }
    }

    /**
     * Adapter that shows the device names in the list.
     */
    public final class DeviceListAdapter extends BaseAdapter {
        /**
         * The names of the devices to show
         */
        public final List<String> names;
        /**
         * Taken from the context passed in, which the handler supplies through getContext().
         */
        public LayoutInflater inflater = null;

        public DeviceListAdapter(Context context, ArrayList objects) {
            // Keeps the list it is given rather than a copy, so positions match devices at the
            // time of construction.
            names = objects;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return names.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself; click handling reads devices, not this value.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {
            // Inflates a new row only when there is no recycled view to reuse.
            if (view == null)
                view = inflater.inflate(R.layout.listview_dialog_content, null);
            CheckedTextView text = (CheckedTextView) view.findViewById(R.id.ctv_item);

            text.setText(names.get(i).toString());

            return view;
        }
    }

    /**
     * Static, so it holds no reference to the dialog; all it needs arrives through the "MESSAGE"
     * argument.
     */
    public static final class AlertMessageFragment extends d_2 {
        public String message;

        /**
         * The alert body is the message field, filled from the "MESSAGE" key in r.
         */
        @Override
        public Dialog U(Bundle savedInstanceState) {
            // Build the dialog and set up the button click handlers
            AlertDialog.Builder builder = new AlertDialog.Builder(c(), R.style.AppThemeSystem);
            builder.setTitle(R.string.import_import)
                    .setMessage(message)
                    .setPositiveButton(R.string.common_ok, new AlertOkListener());
            return builder.create();
        }

        @Override
        public void r(Bundle savedInstanceState) {
            super.r(savedInstanceState);

            // Reads the text that showAlert stored under "MESSAGE".
            message = g.getString("MESSAGE");
        }

        /**
         * OK does nothing beyond the default dismissal that an AlertDialog button performs.
         */
        public static final class AlertOkListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }
    }
}
