/*
 * Adapts a list of Bluetooth devices for a list view, one row per device showing its name and
 * address. The constructor keeps the device list and the row layout id. getView reads the device
 * at a position and fills the row's tvDeviceName and tvDeviceAddress views when the layout has
 * them.
 */
package com.example.david.lamy_v2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DeviceListAdapter extends ArrayAdapter<BluetoothDevice>
{
    private LayoutInflater mLayoutInflater;
    private ArrayList<BluetoothDevice> mDevices;
    private int mViewResourceId;

    public DeviceListAdapter(Context context, int tvResourceId, ArrayList<BluetoothDevice> devices)
    {
        super(context, tvResourceId, devices);
        this.mDevices = devices;

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mViewResourceId = tvResourceId;

    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        // Each call inflates a new row from the layout id given to the constructor instead of
        // reusing convertView, with no parent passed; for a null device the row keeps whatever
        // text the layout defines.
        convertView = mLayoutInflater.inflate(mViewResourceId, null);

        BluetoothDevice device = mDevices.get(position);

        if(device != null)
        {
            TextView deviceName = convertView.findViewById(R.id.tvDeviceName);
            TextView deviceAdress = convertView.findViewById(R.id.tvDeviceAddress);

            if(deviceName != null)
            {
                deviceName.setText(device.getName());
            }
            if(deviceAdress != null)
            {
                deviceAdress.setText(device.getAddress());
            }
        }

        return convertView;
    }
}
