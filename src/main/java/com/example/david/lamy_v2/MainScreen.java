/*
 * Menu screen that receives a Bluetooth device under "btdevice" from its starting intent and
 * forwards it to the CommandControl, RobotControl and Terminal screens. The Bluetooth button and
 * the back key go to Bluetooth_List without it. Every route starts the next activity and then
 * finishes this one, so the menu is not left on the back stack.
 */
package com.example.david.lamy_v2;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import java.util.UUID;

public class MainScreen extends AppCompatActivity
{
    private static final String TAG = "MainScreen";

    static final UUID MY_UUID_INSECURE =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    BluetoothDevice mBTDevice;

    BluetoothConnectionService mBluetoothConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_screen);

        // Created here so startConnection has a service to start; nothing connects until it is
        // called.
        mBluetoothConnection = new BluetoothConnectionService(MainScreen.this);

        Intent intent = getIntent();

        Bundle extras = intent.getExtras();

        // The intent must carry extras, since getExtras is dereferenced directly; CommandControl's
        // back handler supplies them under this key.
        mBTDevice = extras.getParcelable("btdevice");
    }

    /**
     * Connects to the device read in onCreate, using the same UUID value as CommandControl.
     */
    public void startConnection()
    {
        startBTConnection(mBTDevice , MY_UUID_INSECURE);
    }

    public void startBTConnection(BluetoothDevice device, UUID uuid)
    {
        Log.d(TAG, "startBTConnection: Initializing RFCOM Bluetooth Connection.");
        mBluetoothConnection.startClient(device, uuid);
    }

    /**
     * No device extra is passed, so Bluetooth_List starts without one.
     */
    public void i_btn_bluet(View view)
    {
        Intent startNewActivity = new Intent(MainScreen.this, Bluetooth_List.class);

        startActivity(startNewActivity);
        finish();
    }

    /**
     * CommandControl reads "btdevice" in its onCreate and connects to it at once, so this extra
     * decides which device it talks to.
     */
    public void i_btn_command(View view)
    {
        Intent intent1 = new Intent(MainScreen.this, CommandControl.class);

        intent1.putExtra("btdevice", mBTDevice);

        startActivity(intent1);
        finish();
    }

    public void i_btn_robot(View view)
    {
        Intent startNewActivity = new Intent(MainScreen.this, RobotControl.class);

        startNewActivity.putExtra("btdevice", mBTDevice);

        startActivity(startNewActivity);
        finish();
    }

    public void i_btn_terminal(View view)
    {
        Intent startNewActivity = new Intent(MainScreen.this, Terminal.class);

        startNewActivity.putExtra("btdevice", mBTDevice);

        startActivity(startNewActivity);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // After the default back handling, opens Bluetooth_List explicitly instead of returning to
        // whatever came before; no device is passed.
        super.onBackPressed();

        Intent intent = new Intent(MainScreen.this, Bluetooth_List.class);

        startActivity(intent);

        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
