/*
 * Drives a remote device over a Bluetooth link. onCreate reads the chosen device from the starting
 * intent and opens a client connection. The button handlers turn coordinate strings into fixed
 * byte frames with buildMove or magnetOn and send them through the shared
 * BluetoothConnectionService, and leaving the screen disconnects it. Each frame starts with
 * signature and priority1, then a task code and three big-endian 16-bit fields, and ends with two
 * eot bytes. move1_click sends a timed sequence of such frames from a worker thread.
 */
package com.example.david.lamy_v2;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import java.util.UUID;

public class CommandControl extends AppCompatActivity
{
    private static final String TAG = "CommandControl";

    /**
     * Service UUID handed to startClient in startBTConnection; MainScreen holds the same value.
     */
    static final UUID MY_UUID_INSECURE =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    BluetoothDevice mBTDevice;

    /**
     * Created in onCreate and shared by every handler here: each frame goes out through its write
     * method, and Disconnect is called on the way out.
     */
    BluetoothConnectionService mBluetoothConnection;

    //Protocol
    byte signature = 0x52;
    byte priority1 = 0x00;
    byte priority2 = 0x01;
    byte priority3 = 0x02;
    byte priority4 = 0x03;
    byte empty     = 0x00;
    /**
     * Task codes go in byte 2 of a frame; buildMove produces frames only for moveL, moveJ, moveA
     * and moveJpolar.
     */
    byte moveJ           = 0x08;
    byte moveJpolar      = 0x01;
    byte moveL           = 0x02;
    byte moveC           = 0x03;
    byte moveA           = 0x04;
    byte ParameterChangeSpeed = 0x05;
    byte pause           = 0x06;
    byte requestAlive    = 0x07;
    /**
     * When a coordinate string is empty, buildMove writes dontChange1 then dontChange2 into that
     * field's two bytes in place of a value; magnetOn fills all three fields this way.
     */
    byte dontChange1     = 0x7F;
    byte dontChange2     = (byte) 0xFF;
    byte eot             = (byte) 0xFE;

    byte ImAlive         = 0x01;
    byte Finished        = 0x03;
    byte Acknowledge     = 0x04;
    byte MyPosition      = 0x05;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_command_control);

        mBluetoothConnection = new BluetoothConnectionService(CommandControl.this);

        Intent intent = getIntent();

        Bundle extras = intent.getExtras();

        // The starting intent must carry the device under "btdevice", which is where MainScreen
        // puts it; startConnection on the next line passes it to startClient.
        mBTDevice = extras.getParcelable("btdevice");

        startConnection();
    }

    public void home_click(View view)
    {
        // Example: 0, 100 and 90 give the frame 52 00 04 00 00 00 64 00 5A 00 FE FE in hex, where
        // the 00 before the end bytes comes from empty.
        mBluetoothConnection.write(buildMove("0", "100", "90", "", moveA));
    }

    public void pos1_click(View view)
    {
        mBluetoothConnection.write(buildMove("0", "150", "130", "", moveA));
    }


    public void pos2_click(View view)
    {
        mBluetoothConnection.write(buildMove("180", "100", "90", "", moveA));
    }

    public void move1_click(View view)
    {

        // This countdown only logs when the first pause ends.
        new CountDownTimer(1500, 1000)
        {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish()
            {
                Log.d(TAG, "Start Delay!");
            }
        }.start();

        // Sent on a thread of its own, which sleeps 1.5 s between the frames without holding up
        // the screen.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // With 265, 132 and 40 this frame is 52 00 01 01 09 00 84 00 28 FE FE in hex.
                byte[] temp = buildMove("265", "132", "40", "", moveJpolar);        //Über Schraube
                mBluetoothConnection.write(temp);
                SystemClock.sleep(1500);
                temp = buildMove("265", "132", "10", "", moveJpolar);               //Zu Schraube
                mBluetoothConnection.write(temp);
                SystemClock.sleep(1500);
                // The magnet is switched on after the second move and off again after the seventh.
                // Every step is followed by a 1.5 s sleep, 11 in all, so the run takes about 16.5
                // s plus the write time.
                magnetOn(true);                                                     //Magnet An
                SystemClock.sleep(1500);
                temp = buildMove("265", "132", "40", "", moveJpolar);               //Schraube hoch
                mBluetoothConnection.write(temp);
                SystemClock.sleep(1500);
                temp = buildMove("90", "155", "80", "", moveJpolar);
                mBluetoothConnection.write(temp);
                SystemClock.sleep(1500);
                temp = buildMove("90", "150", "263", "", moveJpolar);
                mBluetoothConnection.write(temp);
                SystemClock.sleep(1500);
                temp = buildMove("63", "150", "263", "", moveJpolar);
                mBluetoothConnection.write(temp);
                SystemClock.sleep(1500);
                temp = buildMove("63", "160", "258", "", moveJpolar);               // Schraube abstellen
                mBluetoothConnection.write(temp);
                SystemClock.sleep(1500);
                magnetOn(false);                                                    //Magnet aus
                SystemClock.sleep(1500);
                temp = buildMove("63", "150", "263", "", moveJpolar);               //Zurückfahren
                mBluetoothConnection.write(temp);
                SystemClock.sleep(1500);
                temp = buildMove("90", "150", "263", "", moveJpolar);
                mBluetoothConnection.write(temp);
                SystemClock.sleep(1500);
                temp = buildMove("90", "155", "80", "", moveJpolar);
                mBluetoothConnection.write(temp);
            }
        }).start();
    }

    /**
     * Builds one frame for task. Byte 0 is signature, byte 1 is priority1 and byte 2 is the task
     * code. value1 to value3 then take two bytes each, high byte first, from convertTextToByte, or
     * dontChange1 and dontChange2 when the string is empty. moveL, moveJ and moveJpolar frames are
     * 11 bytes ending in two eot bytes. moveA frames are 12 bytes, with empty in byte 9 before the
     * eot pair. Strings must not be null, and each non-empty string must parse as a short.
     */
    public byte[] buildMove(String value1, String value2, String value3, String value4, byte task)
    {
        byte[] output = null;

        if (task == moveL)
        {
            output = new byte[11];

            output[0] = signature;
            output[1] = priority1;
            output[2] = moveL;

            if (!value1.equals(""))
            {
                output[3] = convertTextToByte(value1, true);
                output[4] = convertTextToByte(value1, false);
            }
            else
            {
                output[3] = dontChange1;
                output[4] = dontChange2;
            }

            if (!value2.equals(""))
            {
                output[5] = convertTextToByte(value2, true);
                output[6] = convertTextToByte(value2, false);
            }
            else
            {
                output[5] = dontChange1;
                output[6] = dontChange2;
            }

            if (!value3.equals(""))
            {
                output[7] = convertTextToByte(value3, true);
                output[8] = convertTextToByte(value3, false);
            }
            else
            {
                output[7] = dontChange1;
                output[8] = dontChange2;
            }


            output[9] = eot;
            output[10] = eot;

            return output;
        }

        if (task == moveJ)
        {
            output = new byte[11];

            output[0] = signature;
            output[1] = priority1;
            output[2] = moveJ;

            if (!value1.equals(""))
            {
                output[3] = convertTextToByte(value1, true);
                output[4] = convertTextToByte(value1, false);
            }
            else
            {
                output[3] = dontChange1;
                output[4] = dontChange2;
            }

            if (!value2.equals(""))
            {
                output[5] = convertTextToByte(value2, true);
                output[6] = convertTextToByte(value2, false);
            }
            else
            {
                output[5] = dontChange1;
                output[6] = dontChange2;
            }

            if (!value3.equals(""))
            {
                output[7] = convertTextToByte(value3, true);
                output[8] = convertTextToByte(value3, false);
            }
            else
            {
                output[7] = dontChange1;
                output[8] = dontChange2;
            }


            output[9] = eot;
            output[10] = eot;

            return output;
        }

        if (task == moveA)
        {
            output = new byte[12];

            output[0] = signature;
            output[1] = priority1;
            output[2] = moveA;

            if (!value1.equals(""))
            {
                output[3] = convertTextToByte(value1, true);
                output[4] = convertTextToByte(value1, false);
            }
            else
            {
                output[3] = dontChange1;
                output[4] = dontChange2;
            }

            if (!value2.equals(""))
            {
                output[5] = convertTextToByte(value2, true);
                output[6] = convertTextToByte(value2, false);
            }
            else
            {
                output[5] = dontChange1;
                output[6] = dontChange2;
            }

            if (!value3.equals(""))
            {
                output[7] = convertTextToByte(value3, true);
                output[8] = convertTextToByte(value3, false);
            }
            else
            {
                output[7] = dontChange1;
                output[8] = dontChange2;
            }


            // Byte 9 is the slot where magnetOn puts its on/off flag, so every moveA frame built
            // here carries 0 there, the same value magnetOn(false) sends.
            output[9] = empty;
            output[10] = eot;
            output[11] = eot;

            return output;
        }

        if (task == moveJpolar)
        {
            output = new byte[11];

            output[0] = signature;
            output[1] = priority1;
            output[2] = moveJpolar;

            if (!value1.equals(""))
            {
                output[3] = convertTextToByte(value1, true);
                output[4] = convertTextToByte(value1, false);
            }
            else
            {
                output[3] = dontChange1;
                output[4] = dontChange2;
            }

            if (!value2.equals(""))
            {
                output[5] = convertTextToByte(value2, true);
                output[6] = convertTextToByte(value2, false);
            }
            else
            {
                output[5] = dontChange1;
                output[6] = dontChange2;
            }

            if (!value3.equals(""))
            {
                output[7] = convertTextToByte(value3, true);
                output[8] = convertTextToByte(value3, false);
            }
            else
            {
                output[7] = dontChange1;
                output[8] = dontChange2;
            }


            output[9] = eot;
            output[10] = eot;

            return output;
        }

        // Reached for any task code the branches above do not handle, such as moveC or pause, so
        // the result is null.
        return output;
    }

    /**
     * Splits a decimal string into one byte of its 16-bit two's-complement value: upper gives bits
     * 15..8, otherwise bits 7..0. For "265" (0x0109), upper gives 0x01 and lower gives 0x09; for
     * "-1", both give 0xFF. Text outside -32768..32767, or text that is not a number, throws
     * NumberFormatException from Short.parseShort. The string is parsed again for each half.
     */
    public byte convertTextToByte(String text, boolean upper)
    {
        short value = Short.parseShort(text);

        if (upper)
            return (byte) (value >> 8);
        else
            return (byte)(value & 0xFF);
    }


    /**
     * Sends a moveA-shaped frame whose three coordinate fields all hold dontChange1 and
     * dontChange2, with byte 9 set to 1 when state is true and 0 otherwise; the two branches
     * differ only in that byte. It writes the frame itself instead of returning it.
     */
    public void magnetOn(boolean state)
    {
        byte[] output = new byte[12];

        if (state)
        {
            output[0] = signature;
            output[1] = priority1;
            output[2] = moveA;
            output[3] = dontChange1;
            output[4] = dontChange2;
            output[5] = dontChange1;
            output[6] = dontChange2;
            output[7] = dontChange1;
            output[8] = dontChange2;
            output[9] = 1;
            output[10] = eot;
            output[11] = eot;

            mBluetoothConnection.write(output);
        }
        else
        {
            output[0] = signature;
            output[1] = priority1;
            output[2] = moveA;
            output[3] = dontChange1;
            output[4] = dontChange2;
            output[5] = dontChange1;
            output[6] = dontChange2;
            output[7] = dontChange1;
            output[8] = dontChange2;
            output[9] = 0;
            output[10] = eot;
            output[11] = eot;

            mBluetoothConnection.write(output);
        }
    }

    public void startConnection()
    {
        // Uses the mBTDevice read in onCreate, so it must run after that assignment.
        startBTConnection(mBTDevice , MY_UUID_INSECURE);
    }

    public void startBTConnection(BluetoothDevice device, UUID uuid)
    {
        Log.d(TAG, "startBTConnection: Initializing RFCOM Bluetooth Connection.");
        mBluetoothConnection.startClient(device, uuid);
    }

    @Override
    public void onBackPressed()
    {
        // Disconnects before starting MainScreen and hands back the same device under "btdevice",
        // because MainScreen's onCreate reads it from there.
        super.onBackPressed();

        mBluetoothConnection.Disconnect();

        Intent intent = new Intent(CommandControl.this, MainScreen.class);

        intent.putExtra("btdevice", mBTDevice);

        startActivity(intent);

        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Also disconnects when the activity ends without the back button; after a back press this
        // runs too, following the Disconnect in onBackPressed.
        mBluetoothConnection.Disconnect();
    }


}
