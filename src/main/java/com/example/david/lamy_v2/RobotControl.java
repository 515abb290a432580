/*
 * An activity that drives a robot over a Bluetooth connection. A radio group picks either
 * cartesian mode (moveL or moveJ) or per-axis mode (moveA), and three seek bars and four text
 * fields supply the values. Each user action goes through buildMove, which packs up to three
 * numbers into a framed byte command, and the frame is passed to BluetoothConnectionService.write.
 * Replies arrive as local broadcasts; mReceiver joins them across chunks into bytemessage, splits
 * them at 0xFE, and shows alive or position feedback. onCreate must open the connection and
 * register the receiver before any of this can happen, and both onDestroy and a back press
 * disconnect.
 */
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
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Arrays;
import java.util.UUID;

public class RobotControl extends AppCompatActivity {
    private static final String TAG = "RobotControl";

    /**
     * Passed by startConnection to startClient as the service UUID for the RFCOMM link.
     */
    static final UUID MY_UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Created in onCreate and used by every send path; it must exist before any listener or click
     * handler runs.
     */
    BluetoothConnectionService mBluetoothConnection;
    BluetoothDevice mBTDevice;

    /**
     * Holds the reply currently being assembled, with the 0xFE terminators removed; bytecounter is
     * the next free index.
     */
    byte[] bytemessage = new byte[1024];
    /**
     * Holds bytes that follow a completed reply in the same chunk; bytecounterbuffer counts them.
     * On the next broadcast they are moved to the front of bytemessage.
     */
    byte[] bytemessagebuffer = new byte[1024];
    int bytecounter = 0;
    int bytecounterbuffer = 0;
    /**
     * end1 and end2 mark that a 0xFE has been seen. end2 stays true after a reply is handled,
     * which tells the next broadcast to pull the overflow buffer forward.
     */
    boolean end1 = false;
    boolean end2 = false;
    boolean start = true;
    /**
     * Raised by rbclick while it moves the bars from code. The slider listeners send a frame only
     * while this is false.
     */
    boolean check = false;
    String message;
    /**
     * The current cartesian target, kept as strings. Each cartesian slider changes one value and
     * then resends all three, so the other two keep their last values.
     */
    String x_coordinate = "176";
    String y_coordinate = "0";
    String z_coordinate = "100";

    /**
     * Byte 0 of every outgoing frame.
     */
    byte signature = 'R';
    byte priority1 = 0x00;
    byte priority2 = 0x01;
    byte priority3 = 0x02;
    byte priority4 = 0x03;
    byte empty = 0x00;
    /**
     * Command codes that go in byte 2 of a frame. buildMove compares its move argument against
     * moveL, moveJ and moveA to pick the frame layout.
     */
    byte moveJ = 0x08;
    byte moveL = 0x02;
    byte moveC = 0x03;
    byte moveA = 0x04;
    byte ParameterChangeSpeed = 0x05;
    byte pause = 0x06;
    byte requestAlive = 0x07;
    /**
     * When an empty string reaches buildMove, this pair fills the high and low slots in place of a
     * value.
     */
    byte dontChange1 = 0x7F;
    byte dontChange2 = (byte) 0xFF;
    /**
     * Two of these close every outgoing frame. A single one ends an incoming reply in mReceiver.
     */
    byte eot = (byte) 0xFE;
    //Feedback Definitions
    byte ImAlive = 0x01;
    byte Finished = 0x03;
    byte Acknowledge = 0x04;
    byte MyPosition = 0x05;

    Button btn_data_send;
    RadioGroup rg;
    SeekBar seekBar_1, seekBar_2, seekBar_3;
    EditText txt_edit_1, txt_edit_2, txt_edit_3, txt_edit_Speed;
    TextView txt_x, txt_y, txt_z, txt_box1, txt_box2, txt_box3;
    TextView txt_seekbar1, txt_seekbar2, txt_seekbar3;
    ToggleButton tog_btn_magnet;

    /**
     * Tears down in this order: stop listening for replies, then close the Bluetooth link.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "onDestroy: called.");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        mBluetoothConnection.Disconnect();
    }

    /**
     * Opens the connection and registers the reply receiver first, then binds the views and gives
     * each bar a listener. The starting intent must carry the device under the key "btdevice";
     * onBackPressed passes it back to MainScreen under the same key.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_robot_control);

        mBluetoothConnection = new BluetoothConnectionService(RobotControl.this);
        Intent intent = getIntent();
        mBTDevice = intent.getExtras().getParcelable("btdevice");
        startConnection();
        // Only broadcasts with action "incomingMessage" reach mReceiver. They are local to this
        // app's process, and the receiver reads the byte array extra "theMessage" from each one.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("incomingMessage"));

        rg = findViewById(R.id.rb_group);
        txt_seekbar1 = findViewById(R.id.txt_seekbar1);
        txt_seekbar2 = findViewById(R.id.txt_seekbar2);
        txt_seekbar3 = findViewById(R.id.txt_seekbar3);
        txt_box1 = findViewById(R.id.txt_box1);
        txt_box2 = findViewById(R.id.txt_box2);
        txt_box3 = findViewById(R.id.txt_box3);
        txt_x = findViewById(R.id.txt_x);
        txt_y = findViewById(R.id.txt_y);
        txt_z = findViewById(R.id.txt_z);
        seekBar_1 = findViewById(R.id.seekBar_1);
        seekBar_2 = findViewById(R.id.seekBar_2);
        seekBar_3 = findViewById(R.id.seekBar_3);
        txt_edit_1 = findViewById(R.id.txt_edit_1);
        txt_edit_2 = findViewById(R.id.txt_edit_2);
        txt_edit_3 = findViewById(R.id.txt_edit_3);
        txt_edit_Speed = findViewById(R.id.txt_edit_Speed);
        tog_btn_magnet = findViewById(R.id.tog_btn_magnet);


        // Each bar's listener only remembers the progress while the user drags. It sends one frame
        // when the touch ends, so a drag produces one command rather than many.
        seekBar_1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // This listener's own copy of the latest progress, read in onStopTrackingTouch.
            int progressChangedValue = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressChangedValue = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                if(!check) {
                    if (rg.getCheckedRadioButtonId() == R.id.rdb_moveL) {
                        // Shifts progress 0..352 to x -176..176. For example, progress 352 gives x
                        // "176", which is the starting value of x_coordinate.
                        x_coordinate = String.valueOf(progressChangedValue - 176);
                        mBluetoothConnection.write(buildMove(x_coordinate, y_coordinate, z_coordinate, "", moveL));
                    } else if (rg.getCheckedRadioButtonId() == R.id.rdb_moveJ) {
                        x_coordinate = String.valueOf(progressChangedValue - 176);
                        mBluetoothConnection.write(buildMove(x_coordinate, y_coordinate, z_coordinate, "", moveJ));
                    } else if (rg.getCheckedRadioButtonId() == R.id.rdb_Achsensteuerung) {
                        // Axis mode scales by 5. With max 72, progress 0..72 gives 0..360, and the
                        // value is sent in slot a only.
                        String gradx5 = String.valueOf(progressChangedValue*5);
                        mBluetoothConnection.write(buildMove(gradx5, "", "", "", moveA));
                    }
                }
                // The toast runs even when check blocked the send, and it shows the same derived
                // value the frame would carry.
                if (rg.getCheckedRadioButtonId() == R.id.rdb_Achsensteuerung) {
                    Toast.makeText(RobotControl.this, "Seek bar progress is :" + progressChangedValue*5,
                            Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(RobotControl.this, "Seek bar progress is :" + (progressChangedValue-176),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        seekBar_2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressChangedValue = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressChangedValue = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                if(!check) {
                    if (rg.getCheckedRadioButtonId() == R.id.rdb_moveL) {
                        // Same shift as bar 1: progress 176 gives y 0, the starting y_coordinate.
                        y_coordinate = String.valueOf(progressChangedValue - 176);
                        mBluetoothConnection.write(buildMove(x_coordinate, y_coordinate, z_coordinate, "", moveL));
                    } else if (rg.getCheckedRadioButtonId() == R.id.rdb_moveJ) {
                        y_coordinate = String.valueOf(progressChangedValue - 176);
                        mBluetoothConnection.write(buildMove(x_coordinate, y_coordinate, z_coordinate, "", moveJ));
                    } else if (rg.getCheckedRadioButtonId() == R.id.rdb_Achsensteuerung) {
                        // Axis mode maps progress 0..11 to 85..195. For example, progress 2 gives
                        // 2*10+85 = 105, the value rbclick sends in slot p.
                        String gradx10 = String.valueOf(progressChangedValue*10+85);
                        mBluetoothConnection.write(buildMove("", gradx10, "", "", moveA));
                    }
                }
                if (rg.getCheckedRadioButtonId() == R.id.rdb_Achsensteuerung) {
                    Toast.makeText(RobotControl.this, "Seek bar progress is :" + (progressChangedValue*10+85),
                            Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(RobotControl.this, "Seek bar progress is :" + (progressChangedValue-176),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        seekBar_3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressChangedValue = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressChangedValue = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                if(!check) {
                    if (rg.getCheckedRadioButtonId() == R.id.rdb_moveL) {
                        // z is not shifted, so progress 0..192 is z directly; progress 100 matches
                        // the starting z_coordinate.
                        z_coordinate = String.valueOf(progressChangedValue);
                        mBluetoothConnection.write(buildMove(x_coordinate, y_coordinate, z_coordinate, "", moveL));
                    } else if (rg.getCheckedRadioButtonId() == R.id.rdb_moveJ) {
                        z_coordinate = String.valueOf(progressChangedValue);
                        mBluetoothConnection.write(buildMove(x_coordinate, y_coordinate, z_coordinate, "", moveJ));
                    } else if (rg.getCheckedRadioButtonId() == R.id.rdb_Achsensteuerung) {
                        // Progress 0..36 times 5 gives 0..180. Progress 18 gives 90, matching the
                        // r that rbclick sends.
                        String gradx5 = String.valueOf(progressChangedValue*5);
                        mBluetoothConnection.write(buildMove("", "", gradx5, "", moveA));
                    }
                }
                if (rg.getCheckedRadioButtonId() == R.id.rdb_Achsensteuerung) {
                    Toast.makeText(RobotControl.this, "Seek bar progress is :" + progressChangedValue*5,
                            Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(RobotControl.this, "Seek bar progress is :" + progressChangedValue,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Runs when a mode radio button is clicked. It relabels the bars and boxes, sets each bar's
     * range and position, and sends one moveA frame that puts the axes at the values those
     * positions stand for.
     */
    public void rbclick(View v)
    {
        int radioId = rg.getCheckedRadioButtonId();
        switch (radioId) {
            case R.id.rdb_moveL:
                // check stays true only while the bars are set and the frame is sent. It drops
                // back to false before returning, so later drags send again.
                check = true;
                txt_seekbar1.setText("  x-Coordinate:");
                txt_seekbar2.setText("  y-Coordinate:");
                txt_seekbar3.setText("  z-Coordinate:");
                txt_box1.setText("  x:");
                txt_box2.setText("  y:");
                txt_box3.setText("  z:");
                // These positions line up with the cartesian mapping. Bar 1 at 352 reads as x 176,
                // bar 2 at 176 reads as y 0, and bar 3 at 100 reads as z 100, the same values as
                // the starting coordinate fields.
                seekBar_1.setMax((352));
                seekBar_1.setProgress(352);
                seekBar_2.setMax((352));
                seekBar_2.setProgress((176));
                seekBar_3.setMax((192));
                seekBar_3.setProgress(100);
                // Sends a=0, p=100, r=90. The frame is identical for moveL and moveJ.
                mBluetoothConnection.write(buildMove("0", "100", "90", "50", moveA));
                check = false;
                break;
            case R.id.rdb_moveJ:
                check = true;
                txt_seekbar1.setText("  x-Coordinate:");
                txt_seekbar2.setText("  y-Coordinate:");
                txt_seekbar3.setText("  z-Coordinate:");
                txt_box1.setText("  x:");
                txt_box2.setText("  y:");
                txt_box3.setText("  z:");
                seekBar_1.setMax((352));
                seekBar_1.setProgress(352);
                seekBar_2.setMax((352));
                seekBar_2.setProgress((176));
                seekBar_3.setMax((192));
                seekBar_3.setProgress(100);
                mBluetoothConnection.write(buildMove("0", "100", "90", "50", moveA));
                check = false;
                break;
            case R.id.rdb_Achsensteuerung:
                check = true;
                txt_seekbar1.setText("  R1:");
                txt_seekbar2.setText("  P:");
                txt_seekbar3.setText("  R2:");
                txt_box1.setText("  R1:");
                txt_box2.setText("  P:");
                txt_box3.setText("  R2:");
                // Worked through the axis mappings, these positions read as R1 0*5=0, P
                // 2*10+85=105 and R2 18*5=90, matching the a, p and r sent below.
                seekBar_1.setMax(72);
                seekBar_1.setProgress(0);
                seekBar_2.setMax((11));
                seekBar_2.setProgress(2);
                seekBar_3.setMax(36);
                seekBar_3.setProgress(18);
                mBluetoothConnection.write(buildMove("0", "105", "90", "50", moveA));
                check = false;
                break;
        }
    }

    /**
     * Sends what the user typed in the text boxes, using the command for the checked mode. If x, y
     * and z are all filled, their values go out. Otherwise, if only the speed box has text, a
     * frame goes out whose three pairs all carry the dontChange bytes. If neither is true, a toast
     * asks for input.
     */
    public void data_send_click(View v) {
        // convertTextToByte parses each field as a short, so any non-integer text throws out of
        // buildMove and is caught below, and nothing is written.
        try {
            if (rg.getCheckedRadioButtonId() == R.id.rdb_moveL) {
                if(!txt_edit_1.getText().toString().equals("") && !txt_edit_2.getText().toString().equals("") &&
                        !txt_edit_3.getText().toString().equals("")){
                    mBluetoothConnection.write(buildMove(txt_edit_1.getText().toString(), txt_edit_2.getText().toString(), txt_edit_3.getText().toString(), txt_edit_Speed.getText().toString(), moveL));
                }else if(!txt_edit_Speed.getText().toString().equals("")){
                    mBluetoothConnection.write(buildMove("", "", "", txt_edit_Speed.getText().toString(), moveL));
                }else{
                    Toast.makeText(RobotControl.this, "One or more text boxes are empty!",
                            Toast.LENGTH_SHORT).show();
                }
            } else if (rg.getCheckedRadioButtonId() == R.id.rdb_moveJ) {
                if(!txt_edit_1.getText().toString().equals("") && !txt_edit_2.getText().toString().equals("") &&
                        !txt_edit_3.getText().toString().equals("")) {
                    mBluetoothConnection.write(buildMove(txt_edit_1.getText().toString(), txt_edit_2.getText().toString(), txt_edit_3.getText().toString(), txt_edit_Speed.getText().toString(), moveJ));
                }else if(!txt_edit_Speed.getText().toString().equals("")){
                    mBluetoothConnection.write(buildMove("", "", "", txt_edit_Speed.getText().toString(), moveJ));
                }else{
                    Toast.makeText(RobotControl.this, "One or more text boxes are empty!",
                            Toast.LENGTH_SHORT).show();
                }
            } else if (rg.getCheckedRadioButtonId() == R.id.rdb_Achsensteuerung) {
                if(!txt_edit_1.getText().toString().equals("") && !txt_edit_2.getText().toString().equals("") &&
                        !txt_edit_3.getText().toString().equals("")) {
                    mBluetoothConnection.write(buildMove(txt_edit_1.getText().toString(), txt_edit_2.getText().toString(), txt_edit_3.getText().toString(), txt_edit_Speed.getText().toString(), moveA));
                }else if(!txt_edit_Speed.getText().toString().equals("")){
                    mBluetoothConnection.write(buildMove("", "", "", txt_edit_Speed.getText().toString(), moveL));
                }else{
                    Toast.makeText(RobotControl.this, "One or more text boxes are empty!",
                            Toast.LENGTH_SHORT).show();
                }
            }
        } catch (NumberFormatException e) {
            // A decimal, a lone "-" or a value outside -32768..32767 cannot be sent.
            Toast.makeText(RobotControl.this, "Values must be whole numbers from -32768 to 32767!",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds one outgoing frame. Byte 0 is the signature 'R', byte 1 the priority and byte 2 the
     * command. Bytes 3..8 hold a, p and r as high/low pairs. An empty string becomes the pair
     * dontChange1/dontChange2, which read as one 16-bit value is 32767. The frame ends with two
     * eot (0xFE) bytes. Only moveL, moveJ and moveA are handled; any other command byte
     * returns null.
     */
    public byte[] buildMove(String a, String p, String r, String s, byte move) {
        // The moveL and moveJ layouts differ only in byte 2. moveA adds one more byte before the
        // terminators, giving 12 bytes instead of 11.
        if (move == moveL) {
            byte[] bytemsg = new byte[11];
            bytemsg[0] = signature;
            bytemsg[1] = priority1;
            bytemsg[2] = moveL;
            // Each value takes two bytes, high byte first. For example, "300" parses to 0x012C and
            // is sent as 0x01, 0x2C.
            if (!a.equals("")) {
                bytemsg[3] = convertTextToByte(a, true);
                bytemsg[4] = convertTextToByte(a, false);
            } else {
                bytemsg[3] = dontChange1;
                bytemsg[4] = dontChange2;
            }
            if (!p.equals("")) {
                bytemsg[5] = convertTextToByte(p, true);
                bytemsg[6] = convertTextToByte(p, false);
            } else {
                bytemsg[5] = dontChange1;
                bytemsg[6] = dontChange2;
            }
            if (!r.equals("")) {
                bytemsg[7] = convertTextToByte(r, true);
                bytemsg[8] = convertTextToByte(r, false);
            } else {
                bytemsg[7] = dontChange1;
                bytemsg[8] = dontChange2;
            }
            bytemsg[9] = eot;
            bytemsg[10] = eot;
            return bytemsg;
        } else if (move == moveJ) {
            byte[] bytemsg = new byte[11];
            bytemsg[0] = signature;
            bytemsg[1] = priority1;
            bytemsg[2] = moveJ;
            if (!a.equals("")) {
                bytemsg[3] = convertTextToByte(a, true);
                bytemsg[4] = convertTextToByte(a, false);
            } else {
                bytemsg[3] = dontChange1;
                bytemsg[4] = dontChange2;
            }
            if (!p.equals("")) {
                bytemsg[5] = convertTextToByte(p, true);
                bytemsg[6] = convertTextToByte(p, false);
            } else {
                bytemsg[5] = dontChange1;
                bytemsg[6] = dontChange2;
            }
            if (!r.equals("")) {
                bytemsg[7] = convertTextToByte(r, true);
                bytemsg[8] = convertTextToByte(r, false);
            } else {
                bytemsg[7] = dontChange1;
                bytemsg[8] = dontChange2;
            }
            bytemsg[9] = eot;
            bytemsg[10] = eot;
            return bytemsg;
        } else if (move == moveA) {
            byte[] bytemsg = new byte[12];
            bytemsg[0] = signature;
            bytemsg[1] = priority1;
            bytemsg[2] = moveA;
            if (!a.equals("")) {
                bytemsg[3] = convertTextToByte(a, true);
                bytemsg[4] = convertTextToByte(a, false);
            } else {
                bytemsg[3] = dontChange1;
                bytemsg[4] = dontChange2;
            }
            if (!p.equals("")) {
                bytemsg[5] = convertTextToByte(p, true);
                bytemsg[6] = convertTextToByte(p, false);
            } else {
                bytemsg[5] = dontChange1;
                bytemsg[6] = dontChange2;
            }
            if (!r.equals("")) {
                bytemsg[7] = convertTextToByte(r, true);
                bytemsg[8] = convertTextToByte(r, false);
            } else {
                bytemsg[7] = dontChange1;
                bytemsg[8] = dontChange2;
            }
            // Byte 9 is the slot that magnet_toogle_clicked sets to 1 or 0. An ordinary axis move
            // always writes 0 here.
            bytemsg[9] = empty;
            bytemsg[10] = eot;
            bytemsg[11] = eot;
            return bytemsg;
        }
        return null;
    }

    // Returns the high byte (true) or the low byte (false) of the parsed 16-bit value
    public byte convertTextToByte(String s, boolean upper) {
        // Throws NumberFormatException for text that is not a whole number in -32768..32767.
        // buildMove calls this twice per value, once for each byte.
        short value = Short.parseShort(s);
        if (upper) {
            // The shift keeps the sign, so negative values carry into the high byte. For example,
            // "-176" is 0xFF50: the high byte is 0xFF and the low byte is 0x50.
            return (byte) (value >> 8);
        } else {
            return (byte) (value & 255);
        }
    }

    /**
     * Called once from onCreate, after mBluetoothConnection and mBTDevice are set.
     */
    public void startConnection() {
        startBTConnection(mBTDevice, MY_UUID_INSECURE);
    }

    public void startBTConnection(BluetoothDevice device, UUID uuid) {
        Log.d(TAG, "startBTConnection: Initializing RFCOM Bluetooth Connection.");
        mBluetoothConnection.startClient(device, uuid);
    }

    /**
     * Joins incoming byte chunks into complete replies. Any byte except 0xFE is stored. The first
     * 0xFE ends a reply, and bytes that follow in the same chunk are held in bytemessagebuffer
     * until the next call. A completed reply is acted on, then cleared.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "In Broadcast!!!!");
            byte[] text = intent.getByteArrayExtra("theMessage");

            // Bytes after a completed message were kept in the buffer; move them to the front
            if(end2) {
                end2 = false;
                for(int i = 0; i < bytemessage.length; i++){
                    bytemessage[i] = bytemessagebuffer[i];
                    bytemessagebuffer[i] = 0;
                }
                bytecounter = bytecounterbuffer;
                bytecounterbuffer = 0;
            }
            // A null extra is treated as an empty chunk, and at most 1024 bytes are read from one
            // chunk.
            int length = text == null ? 0 : Math.min(text.length, bytemessage.length);
            byte[] rest = null;
            for (int i = 0; i < length; i++) {
                // A second message ends in this chunk: the first is handled below, and the rest of
                // the chunk, from this 0xFE on, is handled after it as if it came next.
                if(text[i] == eot && end2 && bytecounterbuffer > 0){
                    rest = Arrays.copyOfRange(text, i, length);
                    break;
                }
                if(text[i] == eot){
                    end1 = true;
                }
                // end1 was set on the line above, so any 0xFE sets end2 here at once. end1 never
                // stays true past this point.
                if(text[i] == eot && end1 == true){
                    end1 = false;
                    end2 = true;
                }
                // The 0xFE terminator is never stored; zero bytes are data. After end2 is set, the
                // rest of the chunk goes to bytemessagebuffer, and that buffer is moved to the front
                // on the next broadcast.
                if(text[i] != eot) {
                    if(!end2) {
                        // Bytes past index 1023 of either array are dropped rather than stored.
                        if (bytecounter < bytemessage.length) {
                            bytemessage[bytecounter++] = text[i];
                        }
                    } else{
                        if (bytecounterbuffer < bytemessagebuffer.length) {
                            bytemessagebuffer[bytecounterbuffer++] = text[i];
                        }
                    }
                }
            }

            Log.d(TAG, "Broadcast Stream: " + new String(bytemessage,0,bytecounter) + " Bytecounter: " + bytecounter);

            // end2 is not reset here. It is left true so that the next call, including the
            // recursive one below, moves the buffered bytes forward first.
            if(end2){
                if (bytemessage[0] == ImAlive) {
                    Log.d(TAG, "Robot is Alive !!");
                }
                // Only the bytes at indices 2, 4 and 6 are shown, each as a signed single byte in
                // the range -128..127.
                if(bytemessage[0] == MyPosition){
                    byte x, y, z;
                    x = bytemessage[2];
                    y = bytemessage[4];
                    z = bytemessage[6];
                    txt_x.setText(String.valueOf(x));
                    txt_y.setText(String.valueOf(y));
                    txt_z.setText(String.valueOf(z));
                }
                // Clears the reply so the next one starts empty at index 0.
                for(int i = 0; i < bytemessage.length; i++){
                    bytemessage[i] = 0;
                }
                bytecounter = 0;
            }
            // The rest of the chunk, starting at its 0xFE, is handled as a new broadcast. That
            // call first moves the buffered bytes forward, so the second reply is completed there.
            if (rest != null) {
                onReceive(context, new Intent().putExtra("theMessage", rest));
            }
        }
    };

    /**
     * Disconnects, then goes back to MainScreen, passing the same device under "btdevice" so it
     * can be used there again, and closes this activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        mBluetoothConnection.Disconnect();

        Intent intent = new Intent(RobotControl.this, MainScreen.class);
        intent.putExtra("btdevice", mBTDevice);
        startActivity(intent);
        finish();
    }

    /**
     * Sends a 12-byte moveA frame in which all three value pairs carry the dontChange bytes. Only
     * byte 9 carries data: 1 when the toggle is checked and 0 when it is not.
     */
    public void magnet_toogle_clicked(View view) {
        // Is the toggle on?
        boolean on = ((ToggleButton) view).isChecked();
        byte[] bytemsg = new byte[12];

        if (on) {
            //if on -> send byte Switch on Magnet

            bytemsg[0] = signature;
            bytemsg[1] = priority1;
            bytemsg[2] = moveA;
            bytemsg[3] = dontChange1;
            bytemsg[4] = dontChange2;
            bytemsg[5] = dontChange1;
            bytemsg[6] = dontChange2;
            bytemsg[7] = dontChange1;
            bytemsg[8] = dontChange2;
            // This is the same slot that buildMove fills with empty (0) for a normal axis move.
            bytemsg[9] = 1;
            bytemsg[10] = eot;
            bytemsg[11] = eot;
            mBluetoothConnection.write(bytemsg);
        } else {
            //else send byte Switch off Magnet

            bytemsg[0] = signature;
            bytemsg[1] = priority1;
            bytemsg[2] = moveA;
            bytemsg[3] = dontChange1;
            bytemsg[4] = dontChange2;
            bytemsg[5] = dontChange1;
            bytemsg[6] = dontChange2;
            bytemsg[7] = dontChange1;
            bytemsg[8] = dontChange2;
            bytemsg[9] = 0;
            bytemsg[10] = eot;
            bytemsg[11] = eot;
            mBluetoothConnection.write(bytemsg);

        }
    }




    public void status() {

    }
}
