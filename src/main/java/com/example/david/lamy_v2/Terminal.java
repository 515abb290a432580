package com.example.david.lamy_v2;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;

public class Terminal extends AppCompatActivity {
    private static final String TAG = "Terminal";

    BluetoothConnectionService mBluetoothConnection;

    Button btn_send;
    EditText etSend;

    // messaging
    byte[] bytemessage = new byte[1024];
    byte[] bytemessagebuffer = new byte[1024];
    int bytecounter = 0;
    int bytecounterbuffer = 0;
    boolean end1 = false;
    boolean end2 = false;

    BluetoothDevice mBTDevice;

    // Create a BroadcastReceiver for incoming messages
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "In Broadcast!!!!");
            byte[] byteArray = intent.getByteArrayExtra("theMessage");
            if (byteArray == null) {
                return;
            }

            // Bytes that followed a 0xFE in an earlier broadcast were held in bytemessagebuffer;
            // they become the start of the new message before this broadcast's bytes are added.
            if(end2) {
                end2 = false;
                // move (possibly) saved byteArray content to bytemessage
                for (int i = 0; i < bytemessage.length; i++) {
                    bytemessage[i] = bytemessagebuffer[i];
                    bytemessagebuffer[i] = 0;
                }
                bytecounter = bytecounterbuffer;
                bytecounterbuffer = 0;
            }
            // Here we can still have this new message (if end2 = true) and read it until the end of byte array is reached
            // or we have read and saved the rest (into bytemessagebuffer)
            int length = Math.min(byteArray.length, bytemessage.length);
            byte[] rest = null;
            for (int i = 0; i < length; i++) {
                // A second message ends in this broadcast: the first is logged below, and the rest,
                // from this 0xFE on, is read after it as if it came next.
                if ((byteArray[i]) == (byte)0xFE && end2 && bytecounterbuffer > 0) {
                    rest = Arrays.copyOfRange(byteArray, i, length);
                    break;
                }
                // Any 0xFE byte sets end2 here, so the bytes after it in this broadcast, up to the
                // next message's end, go into bytemessagebuffer rather than bytemessage.
                if ((byteArray[i]) == (byte)0xFE) {
                    end1 = true;
                }
                if ((byteArray[i]) == (byte)0xFE && end1) {
                    end1 = false;
                    end2 = true; // raise end2 for next broadcasted byte array, message in current one is already ended
                }
                // The 0xFE terminator is never stored; zero bytes are data and are kept.
                if (byteArray[i] != (byte)0xFE) {
                    if (!end2) {
                        if (bytecounter < bytemessage.length) {
                            bytemessage[bytecounter++] = byteArray[i];
                        }
                    } else {
                        if (bytecounterbuffer < bytemessagebuffer.length) {
                            bytemessagebuffer[bytecounterbuffer++] = byteArray[i];
                        }
                    }
                }
            }
            Log.d(TAG, "Broadcast Stream: " + new String(bytemessage, 0, bytecounter) + " " + bytecounter);
            // The finished message is cleared right after it is logged, so the log line above is
            // the only place it is seen.
            if(end2) { // if the time for the new message has come, the message till now needs to be reset.
                // reset bytemessage
                for (int i = 0; i < bytemessage.length; i++) {
                    bytemessage[i] = 0;
                }
                bytecounter = 0;
            }
            if (rest != null) {
                onReceive(context, new Intent().putExtra("theMessage", rest));
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregister receiver on destroy
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        // disconnect bluetooth threads, also when the screen is recreated rather than left
        mBluetoothConnection.Disconnect();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminal);

        //setup UI button & text field
        btn_send = findViewById(R.id.btn_TerminalSend);
        etSend = findViewById(R.id.editText_1);

        //initialize bluetooth connection
        mBluetoothConnection = new BluetoothConnectionService(this);
        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry a "btdevice" extra. If it has no extras at all,
        // getExtras() returns null and this line throws.
        mBTDevice = bundle.getParcelable("btdevice");
        startConnection();

        // register the broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("incomingMessage"));

        //setup Button to send data
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sent in the default charset, the same charset used to decode incoming bytes for
                // the log.
                byte[] bytes = etSend.getText().toString().getBytes(Charset.defaultCharset());
                mBluetoothConnection.write(bytes);
                etSend.setText("");
            }
        });
    }

    public void startConnection() {
        startBTConnection(mBTDevice, MY_UUID_INSECURE);
    }

    /**
     * starting chat service method
     */
    public void startBTConnection(BluetoothDevice device, UUID uuid) {
        Log.d(TAG, "startBTConnection: Initializing RFCOM Bluetooth Connection.");

        mBluetoothConnection.startClient(device,uuid);
    }

    /**
     * Standard Serial Port Profile UUID, needed for RFCOMM serial devices.
     */
    static final UUID MY_UUID_INSECURE =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // disconnect bluetooth threads
        mBluetoothConnection.Disconnect();
        Intent intent = new Intent(Terminal.this, MainScreen.class);
        // Passes the device back under the same "btdevice" key this activity reads.
        intent.putExtra("btdevice",mBTDevice);
        startActivity(intent);
        finish();

    }
}
