/*
 * Builds the device list once in onCreate from the default adapter's bonded devices and passes the
 * tapped BluetoothDevice to MainScreen as a parcelable extra. It then finishes itself, so the list
 * is not left on the back stack.
 */
package com.example.david.lamy_v2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The launcher: lists the phone's paired devices and opens MainScreen with the tapped one under
 * "btdevice".
 */
public class Bluetooth_List extends AppCompatActivity
{
    /**
     * Holds the same list the adapter shows, so a row position indexes it directly in the click
     * handler.
     */
    ArrayList<BluetoothDevice> mBTDevices = new ArrayList<>();

    ListView lvDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_list);

        // A snapshot: devices paired later appear only when the activity is created again.
        mBTDevices.addAll(BluetoothAdapter.getDefaultAdapter().getBondedDevices());

        lvDevices = findViewById(R.id.lvDevices);
        lvDevices.setAdapter(new DeviceListAdapter(this, R.layout.device_adapter_view, mBTDevices));
        lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent(Bluetooth_List.this, MainScreen.class);

                // Key "btdevice" is the one every linked screen reads its device from.
                intent.putExtra("btdevice", mBTDevices.get(position));

                startActivity(intent);
                finish();
            }
        });
    }
}
