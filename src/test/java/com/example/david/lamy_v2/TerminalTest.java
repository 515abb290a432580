/*
 * Checks Terminal's send box and how it splits incoming bytes into logged messages, with a fresh
 * connected link per test.
 */
package com.example.david.lamy_v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothSocket;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TerminalTest
{
    private final Terminal screen = RobotSide.open(Terminal.class, RobotSide.pairRobot());
    private final BluetoothSocket socket = RobotSide.socket(screen.mBluetoothConnection);

    @Test
    public void sendWritesTheTypedTextAndClearsTheBox() throws Exception
    {
        EditText box = screen.findViewById(R.id.editText_1);
        box.setText("G28");
        screen.findViewById(R.id.btn_TerminalSend).performClick();

        // Exactly the UTF-8 bytes of the typed text, with no terminator added.
        assertArrayEquals("G28".getBytes("UTF-8"), RobotSide.sent(socket));
        assertEquals("", box.getText().toString());
    }

    @Test
    public void incomingBytesAreLoggedAsMessagesEndedBy0xFE() throws Exception
    {
        // Messages end at 0xFE and each log line ends with a number equal to the text's length
        // here; the trailing "yo" has no terminator yet and is held back.
        RobotSide.feed(socket, 'h', 'i', 0xFE, 'o', 'k', 0xFE, 'y', 'o');
        RobotSide.await(() -> RobotSide.logged("Terminal", "Broadcast Stream: hi 2"));
        RobotSide.await(() -> RobotSide.logged("Terminal", "Broadcast Stream: ok 2"));

        // 'u' completes the held "yo" into "you", logged with 3, showing the unfinished tail is
        // kept across chunks.
        RobotSide.feed(socket, 'u', 0xFE);
        RobotSide.await(() -> RobotSide.logged("Terminal", "Broadcast Stream: you 3"));
    }
}
