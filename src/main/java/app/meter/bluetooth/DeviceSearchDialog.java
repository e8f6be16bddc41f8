/*
 * Lists Bluetooth devices in a dialog and reports the user's choice to deviceListener, which is
 * cast to MeterSettingsFragment and given the device through onSelectDevice. Each row's button
 * sends that row's device if its address is neither empty nor "N/A", and the cancel button sends
 * null. The devices list is shared by the dialog and its adapter: updateDevices replaces its
 * contents and refreshes the list. When s builds the view, it makes the adapter first. Then, if
 * listener is set, it pushes the owner's foundDevices through owner.searchDialog.updateDevices.
 */
package app.meter.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velveria.tdlink.bp.R;

import java.util.ArrayList;

import app.callback.ResultListener;
import app.meter.MeterSettingsFragment;

/**
 * Dialog that lists found Bluetooth devices and passes the chosen one on
 */
public class DeviceSearchDialog
    extends android.support.v4.app.d_2{
    
    public ListView                    listView                    = null;
    public DeviceAdapter               adapter;
    /**
     * Raw list whose elements getView casts to BluetoothDevice; it stays null until the first
     * updateDevices, and getCount reads null as zero rows.
     */
    public ArrayList                  devices;
    public interface DeviceSelectionListener{

    }
    /**
     * Read only in s, where it is cast to MeterSettingsFragment.DialogCallback, so any other
     * implementation fails there with a ClassCastException.
     */
    public DeviceSelectionListener     listener;

    public Button cancelButton;
    
    /**
     * Reports null to deviceListener before T(false); updateDevices also reaches this through
     * performClick when the new list is empty.
     */
    public final View.OnClickListener cancelClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
        	if (deviceListener != null) {
        		((MeterSettingsFragment) deviceListener).onSelectDevice(null);
        	}
        	
            T(false);
        }
    };
    
    /**
     * Kept in each row's tag, so a recycled row reuses the views already found instead of looking
     * them up again.
     */
    public final class ViewHolder{
        public TextView nameText;
        public Button   addButton;
    }

    public final class DeviceAdapter
        extends BaseAdapter {
        public         LayoutInflater           inflater   = null;

        public DeviceAdapter(android.support.v4.app.f_2 context){
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public         int     getCount(){
            return (null != devices) ? devices.size() : 0;
        }

        @Override
        public         Object  getItem(int position){
            // Returns the position itself, not the device; the row code reads devices directly.
            return position;
        }

        @Override
        public         long                     getItemId(int position){
            return position;
        }

        @Override
        public         View                                      getView(int position, View convertView, ViewGroup parent){
            ViewHolder holder;
            if(null == convertView){
                convertView = inflater.inflate(R.layout.listview_content_search,
                    null);
                holder = new ViewHolder();
                holder.nameText = (TextView)convertView.findViewById(R.id.tv_title);
                holder.addButton = (Button)convertView.findViewById(R.id.btn_del);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            BluetoothDevice device = (BluetoothDevice)devices.get(position);
            holder.nameText.setText(device.getName().toString());

            // A new listener is set on every bind, so a recycled row's button always uses the
            // position it was last bound to.
            holder.addButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                	BluetoothDevice selected = (BluetoothDevice)devices.get(position);
                	
                	String addr = selected.getAddress();
                	// Any other address reports nothing to deviceListener, but T(false) below
                	// still runs.
                	if (!addr.equals("N/A") && !TextUtils.isEmpty(addr)) {
                    	if (deviceListener != null) {
                    		((MeterSettingsFragment) deviceListener).onSelectDevice(selected);
                    	}
                	}
                	
                	T(false);
                }
            });

            return convertView;
        }
        
    }
    
    public ResultListener deviceListener;

    @Override
    public void r(Bundle savedInstanceState)
    {
        super.r(savedInstanceState);
        W(R.style.Theme_NoBorderDialog);
    }

    @Override
    public View s(LayoutInflater inflater, ViewGroup container){

        View view = inflater.inflate(R.layout.search_meter, container,false);
        listView                    = (ListView)view.findViewById(R.id.lv_content);

        cancelButton = (Button)view.findViewById(R.id.btn_cancel);

        cancelButton.setOnClickListener(cancelClickListener);

        // Made before the owner callback below, since updateDevices only refreshes and checks for
        // an empty list once adapter exists.
        adapter = new DeviceAdapter(c());
        listView.setAdapter(adapter);

        // Let the owner fill in the devices found so far
        if(null != listener){
            MeterSettingsFragment.DialogCallback cb = (MeterSettingsFragment.DialogCallback)listener;
            MeterSettingsFragment owner = cb.owner;
            owner.searchDialog.updateDevices(owner.foundDevices);
        }

        return view;
    }
    /**
     * Copies devs into the dialog's own list by clearing it and adding every element, so later
     * changes to devs are not seen until the next call.
     */
    public void updateDevices(ArrayList devs) {
        if(null == devices){
            devices = new ArrayList();
        }else{
            devices.clear();
        }
        devices.addAll(devs);

        // Before s has run, the list is only stored: there is no refresh and no cancel, even when
        // it is empty.
        if(null != adapter) {
            adapter.notifyDataSetChanged();
            if (devs.isEmpty()) {
                cancelButton.performClick(); // Closed window
            }
        }
    }
}
