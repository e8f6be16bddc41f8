/*
 * Shows and edits the list of paired meters, kept as ten numbered name and address slots, and runs
 * the BLE search that fills new slots. A() loads the slots from preferences into pairedNames and
 * pairedAddresses, snapshots them into savedNames and savedAddresses, and feeds MeterAdapter
 * through refreshAdapter. Row edits, row deletes and onSelectDevice change the fragment maps and
 * then call refreshAdapter again. The search button's tag holds the search state, "0" idle and "1"
 * running, and stopSearch, the back handler and B() all read it. Scan results go from the
 * bleScanner listener into foundDevices and reach DeviceSearchDialog through SearchResultRunnable
 * on the UI thread.
 */
package app.meter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.ble.BleScanner;
import app.config.BpRanges;
import app.callback.ResultListener;
import app.common.ValueFormatter;
import app.data.ConfigStore;
import app.meter.bluetooth.DeviceSearchDialog;
import app.scan.DeviceScanListener;
import app.ui.SettingFragment;
import app.ui.ThemedDialogFragment;
import app.util.DatabaseHelper;
import app.util.PreferenceStore;
import app.util.UiUtils;

import com.velveria.tdlink.bp.ImportActivity;
import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.TDLinkActivity;
import com.velveria.tdlink.bp.widget.edittext.AEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 
 * 血壓設定介面
 * 	包含量測計設定功能，Ble設定
 */
public final class MeterSettingsFragment extends ThemedDialogFragment implements ResultListener
{
    /**
     * 量測計設定資料庫
     */
    public ConfigStore meterStore;

    /**
     * 搜索設備的對話框
     */
    public DeviceSearchDialog searchDialog;

    /**
     * 
     * 搜到的可配對設備
     */
    public ArrayList foundDevices;

    /**
     *  跳回上頁的按鈕
     */
    public ImageButton backButton;

    /**
     * 幫助的按鈕
     */
    public ImageButton helpButton;

    /**
     *  啟動BLE搜索的按鈕
     */
    public Button searchButton;

    /**
     * 啟動 掃描QR code 的按鈕
     */
    public Button barcodeButton;

    /**
     * 搜索設備時顯示的進度圖
     */
    public ProgressBar searchProgress;

    /**
     * 列作量測計設置的ListView
     */
    public ListView listView = null;

    /**
     * 已配對的量測計 設備名稱 與 地址
     */
    public HashMap pairedNames;
    /**
     * Both maps are keyed "BLE_PAIRED_METER_NAME_n" and "BLE_PAIRED_METER_ADDR_n" for slots n from
     * 0 to 9. After A() every slot has an entry, and "" marks an empty slot.
     */
    public HashMap pairedAddresses;

    /**
     * 備份已配對的 名稱 與 地址
     */
    public HashMap savedNames;
    /**
     * Copies made by snapshotPairedMaps. The back handler compares the live maps against them to
     * decide whether to ask before leaving.
     */
    public HashMap savedAddresses;

    /**
     * 已記錄量測計 數量
     */
    public int pairedCount;

    /**
     * Read by A(). When it is set and helpDialogState is 2, a search starts automatically if
     * pairedCount is 0.
     */
    public boolean pendingAutoSearch;
    /**
     * A() reloads the slots only while this is false, and sets it back to false at the end of
     * every call.
     */
    public boolean initialized;
    /**
     * Container whose height updateListLayout sets from pairedCount.
     */
    public LinearLayout listBackground;
    public RelativeLayout rootLayout;

    /**
     * Waits for the first layout pass in which listBackground has a nonzero height, then removes
     * itself so that the sizing runs once per registration.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
        public final void onGlobalLayout()
        {
            // 列表背景已有高度時才調整列表大小
            if (listBackground != null && listBackground.getHeight() > 0)
            {
                rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(MeterSettingsFragment.this.layoutListener);
                updateListLayout();
            }
        }
    };

    /**
     * The save-before-leaving prompt shown by the back handler, kept so that B() can dismiss it
     * while ImportActivity.importing is set.
     */
    public AlertDialog saveDialog;
    /**
     * Writable database opened in s(...) and handed to meterStore.
     */
    public SQLiteDatabase database;

    /**
     * 量測計用的Ble掃描器
     */
    public final BleScanner bleScanner;

    /**
     * 
     * ListView 量測計列表的adapter
     */
    public MeterAdapter meterAdapter;

    /**
     *  搜索結果的回调
     */
    public final DeviceSearchDialog.DeviceSelectionListener searchDialogListener = new DialogCallback(this);

    /**
     * The search dialog's listener; the dialog reaches this fragment through owner.
     */
    public static final class DialogCallback implements DeviceSearchDialog.DeviceSelectionListener
    {
        public final MeterSettingsFragment owner;

        public DialogCallback(MeterSettingsFragment owner)
        {
            this.owner = owner;
        }
    }

    /**
     * The help button calls showHelpDialog on it.
     */
    public SettingFragment mainFragment;
    /**
     * Static flag: y() sets it to true and B() sets it to false.
     */
    public static boolean scanning = false;

    /**
     * Shows one row per slot from 0 to count-1, with count taken from pairedCount. It keeps its
     * own copies of the name and address maps, and refreshAdapter overwrites them with putAll
     * before notifying.
     */
    public final class MeterAdapter extends BaseAdapter
    {
        
        public LayoutInflater inflater = null;
        /**
         * Separate maps, not the fragment's: row edits write to the fragment maps and reach these
         * only through refreshAdapter.
         */
        public final HashMap pairedNames = new HashMap();
        public final HashMap pairedAddresses = new HashMap();
        
        /**
         * A tap on an unfocused name field makes it focusable in both modes, focuses it and opens
         * the keyboard through UiUtils.toggleKeyboard. A tap on a field that already has focus
         * does nothing.
         */
        public final View.OnClickListener focusListener = new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                if (!view.isFocused())
                {
                    view.setFocusable(true);
                    view.setFocusableInTouchMode(true);
                    view.requestFocus();
                    UiUtils.toggleKeyboard(MeterSettingsFragment.this.c(), (EditText)view, 0);
                }
            }
        };
        
        /**
         * Row count. getView reads only slot keys 0 to count-1.
         */
        public int count = 0;

        public MeterAdapter(android.support.v4.app.f_2 activity, Map names, Map addresses, int count)
        {
            this.pairedNames.putAll(names);
            this.pairedAddresses.putAll(addresses);
            this.count = count;
            this.inflater = ((LayoutInflater)activity.getSystemService("layout_inflater"));
        }

        @Override
        public final int getCount()
        {
            return count;
        }

        @Override
        public final Object getItem(int position)
        {
            // Items are just their positions; rows read their data from the maps by slot key.
            return Integer.valueOf(position);
        }

        @Override
        public final long getItemId(int position)
        {
            return position;
        }

        @Override
        public final View getView(final int position, View view, ViewGroup container)
        {
            MeterSettingsFragment.ViewHolder holder;
            
            // Rows are recycled: a new row is inflated only when there is none to reuse, and its
            // two views are cached in a ViewHolder stored as the tag.
            if (view == null)
            {
                view = inflater.inflate(R.layout.listview_content_delete, null);
                holder = new ViewHolder();
                holder.nameEdit = ((AEditText)view.findViewById(R.id.tv_title));
                holder.deleteButton = ((Button)view.findViewById(R.id.btn_del));
                view.setTag(holder);
            }
            else
            {
                holder = (MeterSettingsFragment.ViewHolder)view.getTag();
            }
            
            // Row position equals slot number, so row 2 shows BLE_PAIRED_METER_NAME_2. The name is
            // captured for the IME-back handler, which restores or compares against it.
            final String name = (String)this.pairedNames.get("BLE_PAIRED_METER_NAME_" + position);

            holder.nameEdit.setText(name);
            // Both listeners are set again on every bind, so a recycled row acts on its current
            // position.
            holder.deleteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public final void onClick(View button)
                {
                        // 重新整理已記錄的量測計資料
                        String nameKey = "BLE_PAIRED_METER_NAME_" + position;
                        String addressKey = "BLE_PAIRED_METER_ADDR_" + position;
                        // Deleting compacts the slots: the chosen slot is removed, each later slot
                        // moves down one, and slot 9 is cleared. Example: with names A, B, C in
                        // slots 0 to 2, deleting position 1 leaves A and C in slots 0 and 1, slot
                        // 2 takes slot 3's "", and pairedCount drops by one.
                        MeterSettingsFragment.this.pairedNames.remove(nameKey);
                        MeterSettingsFragment.this.pairedAddresses.remove(addressKey);
                        pairedCount -= 1;

                         // The loop runs for every later slot up to 9, even empty ones, and
                         // re-creates the removed key from its successor, so both maps again hold
                         // all ten keys. For position 9 it runs zero times, and the slot-9 reset
                         // below brings the key back.
                         int i = position + 1;
                        while (i < 10)
                        {
                            nameKey = "BLE_PAIRED_METER_NAME_" + i;
                            addressKey = "BLE_PAIRED_METER_ADDR_" + i;
                            String prevNameKey = "BLE_PAIRED_METER_NAME_" + (i - 1);
                            String prevAddressKey = "BLE_PAIRED_METER_ADDR_" + (i - 1);
                            
                            String nextName = (String)MeterSettingsFragment.this.pairedNames.get(nameKey);
                            String nextAddress = (String)MeterSettingsFragment.this.pairedAddresses.get(addressKey);
                            
                            MeterSettingsFragment.this.pairedNames.put(prevNameKey, nextName);
                            MeterSettingsFragment.this.pairedAddresses.put(prevAddressKey, nextAddress);
                            i += 1;
                        }
                        
                        // Slot 9 has no successor to shift down, so it is set to empty.
                        MeterSettingsFragment.this.pairedNames.put("BLE_PAIRED_METER_NAME_9", "");
                        MeterSettingsFragment.this.pairedAddresses.put("BLE_PAIRED_METER_ADDR_9", "");

                        // refreshAdapter copies the compacted maps into the adapter, and
                        // updateListLayout resizes the list for the smaller pairedCount.
                        MeterSettingsFragment.this.refreshAdapter();
                        MeterSettingsFragment.this.updateListLayout();
                    }
            });
            // When the keyboard is closed with Back, the field becomes unfocusable again. Empty
            // text restores the earlier name, and changed text is stored in the fragment's slot
            // and pushed to the adapter. Unchanged text writes nothing, so it does not count as an
            // edit in the back handler.
            holder.nameEdit.setOnEditTextImeBackListener(new AEditText.OnEditTextImeBackListener()
            {
                @Override
                public final void onImeBack(AEditText editText)
                {
                    editText.setFocusable(false);
                    editText.setFocusableInTouchMode(false);
                    UiUtils.toggleKeyboard(MeterSettingsFragment.this.c(), editText, 4);
                    String text = editText.getText().toString();
                    if (TextUtils.isEmpty(text))
                        editText.setText(name);
                    else if (!text.equals(name))
                    {
                        MeterSettingsFragment.this.pairedNames.put("BLE_PAIRED_METER_NAME_" + position, text);
                        MeterSettingsFragment.this.refreshAdapter();
                    }
                }
            });
            holder.nameEdit.setOnClickListener(this.focusListener);
            return view;
        }
    }

    /**
     * Builds the click listeners and the BLE scanner here, so they exist before s(...) attaches
     * them to views. The scanner is created with the scan listener below, and init() is called
     * once.
     */
    public MeterSettingsFragment()
    {
        super(0);
        this.initialized = false;

        /**
         * Ble掃描器的回调
         */
        DeviceScanListener scanListener = new DeviceScanListener()
        {
            
            @Override
            public final void onDeviceFound(BluetoothDevice device)
            {
                if (device == null)
                    return;
                if (TextUtils.isEmpty(device.getName()))
                    return;
                
                // Inclusion comes first: a lowercase match on one of three substrings, or an
                // uppercase match on BpRanges.meterNameTag.
                boolean isBpMeter = device.getName().toLowerCase().contains("velveria")
                        || device.getName().toLowerCase().contains("diamond")
                        || device.getName().toLowerCase().contains("fora");

                // The exclusion list below runs after this and takes priority, so a name matching
                // any excluded substring is rejected even if it matched here.
                isBpMeter = isBpMeter || device.getName().toUpperCase().contains(BpRanges.meterNameTag);

                // 排除這些名稱的設備
                if ((device.getName().toLowerCase().contains("diamond"))
                        || (device.getName().toLowerCase().contains("fora"))
                        || (device.getName().toLowerCase().contains("test-"))
                        || (device.getName().toLowerCase().contains("tng")))
                    isBpMeter = false;

                // A device is listed only once. It must pass the filter, its address must not
                // already be a value in pairedAddresses, and it must not already be in
                // foundDevices, where BluetoothDevice equality is by address. Each addition
                // reposts the whole list to the dialog through SearchResultRunnable on the UI
                // thread.
                if ((isBpMeter) && (!pairedAddresses.containsValue(device.getAddress())) && (!foundDevices.contains(device)))
                {
                    foundDevices.add(device);
                    c().runOnUiThread(new SearchResultRunnable(MeterSettingsFragment.this));
                }
            }

            @Override
            public final void onDeviceLost(BluetoothDevice device)
            {
                if (TextUtils.isEmpty(device.getName()))
                    return;
                if (foundDevices.contains(device))
                {
                    foundDevices.remove(device);
                    c().runOnUiThread(new SearchResultRunnable(MeterSettingsFragment.this));
                }
            }
        };
        this.backClickListener = new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                if (!searchButton.getTag().toString().equals("0"))
                    stopSearch();
                else
                {
                    boolean isDataChanged = false;

                    // With no snapshot of names there is nothing to compare, so isDataChanged
                    // stays false.
                    if (savedNames != null)
                    {
                        if (pairedNames == null)
                            isDataChanged = true;
                        else
                        {
                            // 比對備份的資料有無變更
                            Iterator iterator = pairedNames.keySet().iterator();

                            while (iterator.hasNext())
                            {
                                String nameKey = (String)iterator.next();
                                // Compares per key of the live name map, and the first difference
                                // ends the scan. Addresses are checked only when all names match.
                                if (!pairedNames.get(nameKey).equals(savedNames.get(nameKey)))
                                {
                                    isDataChanged = true;
                                    break;
                                }
                            }

                            if (!isDataChanged)
                            {
                                // A null live address map counts as changed only if an address
                                // snapshot exists.
                                if (pairedAddresses != null)
                                {
                                    iterator = pairedAddresses.keySet().iterator();

                                    while (iterator.hasNext())
                                    {
                                        String addressKey = (String)iterator.next();
                                        if (!pairedAddresses.get(addressKey).equals(savedAddresses.get(addressKey)))
                                        {
                                            isDataChanged = true;
                                            break;
                                        }
                                    }
                                }
                                else if (savedAddresses != null)
                                {
                                    isDataChanged = true;
                                }
                            }
                        }
                    }

                    // 有資料變更時的處理
                    if (isDataChanged)
                    {
                        // Offers three choices: yes goes to SaveListener, cancel to CancelListener
                        // and no to BackListener, each given this fragment.
                        String message = i(R.string.common_save_and_leave);
                        AlertDialog.Builder builder = new AlertDialog.Builder(c(), R.style.AppThemeSystem);
                        builder.setTitle(R.string.setting_home_meter).setMessage(message).setPositiveButton(R.string.common_yes, new SaveListener(MeterSettingsFragment.this));
                        // 如果選擇取消
                        builder.setNegativeButton(R.string.common_cancel, new CancelListener(MeterSettingsFragment.this));
                        builder.setNeutralButton(R.string.common_no, new BackListener(MeterSettingsFragment.this));

                        // Kept in saveDialog so that B() can dismiss it.
                        saveDialog = builder.show();
                    }
                    else
                    {
                        // Nothing changed, so this takes the button-2 path of onDialogButton,
                        // which calls T(false).
                        onDialogButton(2, R.string.common_no, null);
                    }
                    
                }
            }
        };
        
        this.helpClickListener = new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                mainFragment.showHelpDialog((TDLinkActivity) MeterSettingsFragment.this.c(), true);
            }
        };
        
        // A separate object so that SearchTimeoutRunnable can reach the fragment through it.
        this.searchClickListener = new SearchClickListener(this);
        this.barcodeClickListener = new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                if (!searchButton.getTag().toString().equals("0"))
                    stopSearch();
                try
                {
                    Intent intent = new Intent("com.google.zxing.client.android.SCAN.TDLink_BP");
                    intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                    intent.putExtra("MAX_ZOOM", true);

                    TDLinkActivity.scanRequested = true;
                    // Throws IllegalStateException when s is null, before the intent is handed
                    // over.
                    if (s == null)
                        throw new IllegalStateException("Fragment " + MeterSettingsFragment.this + " not attached to Activity");
                    s.e(MeterSettingsFragment.this, intent, 0);
                }
                catch (ActivityNotFoundException e)
                {
                    e.getMessage();
                }
            }
        };

        // The scanner is built on the adapter from ValueFormatter.getBluetoothAdapter(), the same
        // source that B() checks before restarting the connection.
        BluetoothAdapter adapter = ValueFormatter.getBluetoothAdapter();
        this.bleScanner = new BleScanner(adapter, scanListener);
        this.bleScanner.init();
    }

    /**
     * 取得已記錄量測計 的數量
     * 
     * @param context Context
     * @return 量測記錄的數量
     */
    public static int countPairedMeters(Context context)
    {
        int count = 0;

        // Counts non-empty names across all ten slots, skipping gaps: names in slots 0 and 2 give
        // 2.
        for (int i = 0; i < 10; i++)
        {
            String str = PreferenceStore.getPreference(context, "BLE_PAIRED_METER_NAME_" + String.valueOf(i), "").toString();
            if (!TextUtils.isEmpty(str))
                count ++;
        }
        return count;
    }

    @Override
    public final void A()
    {
        super.A();

        // 從preference 取出已記錄的量測計資料
        if (!initialized)
        {
            // pairedCount becomes one past the last non-empty slot, not the number of names. Names
            // in slots 0 and 2 give 3, so onSelectDevice writes the next device to slot 3.
            pairedCount = 0;
            foundDevices = new ArrayList();
            pairedNames = new HashMap();
            pairedAddresses = new HashMap();

            String nameKeyStr;
            String addressKeyStr;

            for (int i = 0; i < 10; i++)
            {
                nameKeyStr = "BLE_PAIRED_METER_NAME_" + i;
                addressKeyStr = "BLE_PAIRED_METER_ADDR_" + i;

                String nameStr = PreferenceStore.getPreference(c(), nameKeyStr, "").toString();
                String addressStr = PreferenceStore.getPreference(c(), addressKeyStr, "").toString();
                
                // 有設定過名字的才把資料放進去，把名字與address放進hashmap
                if (c().getSharedPreferences("com.velveria.tdlink.bp_preferences", 0).contains(nameKeyStr))
                {
                    pairedNames.put(nameKeyStr, nameStr);
                    pairedAddresses.put(addressKeyStr, addressStr);

                    if (!TextUtils.isEmpty(nameStr))
                        pairedCount = i + 1;
                }
                else
                {
                    // Slots never saved get "" in both maps, so every key from 0 to 9 exists for
                    // the adapter and for the delete shift.
                    pairedNames.put(nameKeyStr, "");
                    pairedAddresses.put(addressKeyStr, "");
                }
            }

            // refresh the list
            refreshAdapter();

            // 備份已配對的名稱與address
            snapshotPairedMaps();
        }
        
        // reset flag
        initialized = false;

        // While this screen is up, the service's meter connection is stopped and connectionPaused
        // is set. B() clears the flag and restarts the connection.
        if (((TDLinkActivity)c()).monitorService != null && ((TDLinkActivity)c()).monitorService.meterConnection != null)
        {
            TDLinkActivity.connectionPaused = true;
            ((TDLinkActivity)c()).monitorService.stopConnection();
        }

        // 沒有已記錄的量測計時，執行自動搜尋設備
        if ((pendingAutoSearch) && ((TDLinkActivity)c()) != null && SettingFragment.helpDialogState == 2)
        {
            // helpDialogState moves from 2 to 3, so this automatic attempt happens once for that
            // state. The click goes through SearchClickListener with all of its checks.
            SettingFragment.helpDialogState = 3;

            if (pairedCount == 0)
                searchButton.performClick();
        }
        
        TDLinkActivity activity = (TDLinkActivity)c();
        // Runtime permissions are requested again when permissionFlowState is 1 or the Bluetooth
        // permissions are flagged as missing.
        if (activity.permissionFlowState == 1 || TDLinkActivity.bluetoothPermissionMissing)
            activity.requestRuntimePermissions();
    }

    @Override
    public final void B()
    {
        super.B();
        scanning = false;

        if (ImportActivity.importing && saveDialog != null)
            saveDialog.dismiss();

        if (searchDialog != null)
        {
            // After T(true) the reference is cleared, so a later scan result builds a new dialog
            // in SearchResultRunnable.
            searchDialog.T(true);
            searchDialog = null;
        }

        if (this.searchButton.getTag().toString().equals("1"))
            stopSearch();

        // The manager is restarted only when Bluetooth exists and is on, the Bluetooth permissions
        // are granted, and it is not already scanning.
        if (ValueFormatter.getBluetoothAdapter() == null || !ValueFormatter.getBluetoothAdapter().isEnabled() || TDLinkActivity.bluetoothPermissionMissing)
            return;

        // The restart is skipped when the connection is already LE-scanning.
        if (((TDLinkActivity)c()).monitorService != null && ((TDLinkActivity)c()).monitorService.meterConnection != null && !((TDLinkActivity)c()).monitorService.meterConnection.leScanning)
        {
            TDLinkActivity.connectionPaused = false;
            // startConnection starts the listen and the LE scan again.
            ((TDLinkActivity)c()).monitorService.startConnection();
        }
    }

    @Override
    public final void onSelectDevice(BluetoothDevice device)
    {
        searchDialog = null;

        if (device != null)
        {
            // 儲存新配對的設備名稱與地址
            String nameKey = "BLE_PAIRED_METER_NAME_" + pairedCount;
            String addressKey = "BLE_PAIRED_METER_ADDR_" + pairedCount;
            String deviceName = device.getName();
            String deviceAddr = device.getAddress();

            // The new device goes into slot pairedCount, and the count then moves past it. With
            // pairedCount 2, keys ending in _2 are written and pairedCount becomes 3.
            pairedNames.put(nameKey, deviceName);
            pairedAddresses.put(addressKey, deviceAddr);
            pairedCount += 1;
            refreshAdapter();
            updateListLayout();
        }

        if (this.searchButton.getTag().toString().equals("1"))
            stopSearch();
    }

    /**
     * which 1 does nothing, which 2 calls T(false), and other values are ignored. resourceID and
     * object are not read.
     */
    public final void onDialogButton(int which, int resourceID, Object object)
    {
        switch (which - 1)
        {
            case 0:
                break;
            case 1:
                T(false);
                break;
        }
    }

    /**
     * Copies each key and value of the live maps into new maps. A null live map leaves a null
     * snapshot.
     */
    public final void snapshotPairedMaps()
    {
        if (this.pairedNames != null)
        {
            this.savedNames = new HashMap();
            Set set = this.pairedNames.keySet();
            Iterator iterator = set.iterator();

            while (iterator.hasNext())
            {
                String key = (String)iterator.next();
                this.savedNames.put(key, this.pairedNames.get(key));
            }
        }
        else
        {
            this.savedNames = null;
        }

        if (this.pairedAddresses != null)
        {
            this.savedAddresses = new HashMap();
            Set set = this.pairedAddresses.keySet();
            Iterator iterator = set.iterator();

            while (iterator.hasNext())
            {
                String key = (String)iterator.next();
                this.savedAddresses.put(key, this.pairedAddresses.get(key));
            }
        }
        else
        {
            this.savedAddresses = null;
        }
    }

    /**
     * 停止搜索
     */
    public final void stopSearch()
    {
        // Does nothing without c(), and nothing unless the progress bar is visible, so a second
        // call changes nothing.
        if (c() == null)
            return;
        if (this.searchProgress.getVisibility() == View.VISIBLE)
        {
            // Turns off the scanner and restores the idle tag "0" that SearchClickListener and the
            // back handler test.
            if (this.bleScanner != null)
                this.bleScanner.setScanning(false);
            this.searchButton.setTag("0");
            this.searchButton.setText(R.string.setting_meter_search);
            this.searchProgress.setVisibility(View.INVISIBLE);
        }
    }

    public final void updateListLayout()
    {
        LinearLayout.LayoutParams params;

        // More than five meters gives a fixed height of 5.5 rows, zero meters gives one row, and
        // one to five gives WRAP_CONTENT (-2); the width is always MATCH_PARENT (-1). Example: if
        // UiUtils.toPixels returns 90, seven meters give 90 × 5.5 = 495 pixels.
        if (pairedCount > 5)
            params = new LinearLayout.LayoutParams(-1, (int)((int)UiUtils.toPixels(45.0F, 1, c()) * 5.5D));
        else if (pairedCount == 0)
            params = new LinearLayout.LayoutParams(-1, (int)UiUtils.toPixels(45.0F, 1, c()));
        else
            params = new LinearLayout.LayoutParams(-1, -2);

        listBackground.setLayoutParams(params);
    }

    /**
     * 更新列表
     */
    public final void refreshAdapter()
    {
        // The first call creates the adapter and binds it to listView, so listView must already be
        // set by s(...). Later calls copy the maps in, update the count and notify.
        if (meterAdapter == null)
        {
            meterAdapter = new MeterAdapter(this.c(), this.pairedNames, this.pairedAddresses, this.pairedCount);
            listView.setAdapter(meterAdapter);
        }
        else
        {
            meterAdapter.pairedNames.putAll(this.pairedNames);
            meterAdapter.pairedAddresses.putAll(this.pairedAddresses);
            meterAdapter.count = this.pairedCount;
            this.meterAdapter.notifyDataSetChanged();
        }
    }

    public final class ViewHolder
    {
        public AEditText nameEdit;
        public Button deleteButton;
    }

    @Override
    @SuppressLint({"ResourceType"})
    public final View s(LayoutInflater layoutInflater, ViewGroup viewGroup)
    {
        View view = layoutInflater.inflate(R.layout.setting_meter, viewGroup, false);

        database = DatabaseHelper.getInstance(c()).getWritableDatabase();
        boolean isDemoMode = android.support.v4.app.i_2.booleanPreference(c(), "DEMO_MODE", Boolean.FALSE);
        meterStore = new ConfigStore(database, isDemoMode);
        backButton = ((ImageButton)view.findViewById(R.id.btn_back));
        helpButton = ((ImageButton)view.findViewById(R.id.btn_help));
        searchProgress = ((ProgressBar)view.findViewById(R.id.pb_search));
        searchButton = ((Button)view.findViewById(R.id.btn_search));
        listView = ((ListView)view.findViewById(R.id.lv_content));
        rootLayout = ((RelativeLayout)view.findViewById(R.id.root));
        listBackground = ((LinearLayout)view.findViewById(R.id.lv_background));
        barcodeButton = ((Button)view.findViewById(R.id.btn_barcodeScan));
        // Sizing waits for layout because listBackground has no height before then.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        backButton.setOnClickListener(backClickListener);
        helpButton.setOnClickListener(helpClickListener);
        searchButton.setOnClickListener(searchClickListener);
        barcodeButton.setOnClickListener(barcodeClickListener);

        V(false);
        searchProgress.setIndeterminate(false);
        searchProgress.setProgressDrawable(h().getDrawable(R.anim.progress));
        searchProgress.setIndeterminateDrawable(h().getDrawable(R.anim.progress));
        searchProgress.setMinimumHeight(20);

        TDLinkActivity activity = (TDLinkActivity)c();
        if (activity.permissionFlowState == 1)
            activity.requestRuntimePermissions();

        // Back key events on b0 go through DialogKeyListener to the same backClickListener that
        // the back button uses.
        b0.setOnKeyListener(new DialogKeyListener(this));

        return view;
    }

    @Override
    public final void y()
    {
        // Sets F and the static scanning flag to true; B() sets scanning back to false.
        F = true;
        scanning = true;
    }
    
    /**
     * Assigned in the constructor. s(...) attaches it to backButton, and DialogKeyListener calls
     * it directly.
     */
    public final View.OnClickListener backClickListener;
    
    public final View.OnClickListener helpClickListener;
    
    public final SearchClickListener searchClickListener;
    
    public final View.OnClickListener barcodeClickListener;
}
