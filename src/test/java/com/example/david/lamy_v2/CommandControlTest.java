/*
 * Drives CommandControl over a connected shadow socket and checks the exact bytes its buttons
 * write, plus the back path. The field initializers run once per test, so each test gets a fresh
 * paired device, screen and socket, and socket() waits until the link has connected.
 */
package com.example.david.lamy_v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CommandControlTest
{
    private final BluetoothDevice robot = RobotSide.pairRobot();
    private final CommandControl screen = RobotSide.open(CommandControl.class, robot);
    private final BluetoothSocket socket = RobotSide.socket(screen.mBluetoothConnection);

    @Test
    public void homeSendsItsMoveAFrame() throws Exception
    {
        RobotSide.clickButton(screen, "Home");

        // A 12-byte frame: 'R', 0, 4, the big-endian values 0, 100 and 90, one byte 0, then two
        // 0xFE.
        assertArrayEquals(new byte[] {'R', 0, 4, 0, 0, 0, 100, 0, 90, 0, (byte) 0xFE, (byte) 0xFE},
                RobotSide.sent(socket));
    }

    @Test
    public void move1SendsThePickAndPlaceSequenceInCallOrderWithPauses() throws Exception
    {
        // Taken before the click so the elapsed check covers the whole timed sequence.
        long clicked = SystemClock.uptimeMillis();
        RobotSide.clickButton(screen, "Move 1");

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Three-value entries become move frames with header 'R', 0, 1; one-value entries become
        // the 12-byte header-4 frame whose only varying byte is that value, here 1 and later 0.
        int[][] moves = {{265, 132, 40}, {265, 132, 10}, {1}, {265, 132, 40}, {90, 155, 80}, {90, 150, 263},
                {63, 150, 263}, {63, 160, 258}, {0}, {63, 150, 263}, {90, 150, 263}, {90, 155, 80}};
        for (int[] move : moves)
        {
            if (move.length == 1)
            {
                expected.write(new byte[] {'R', 0, 4, 0x7F, -1, 0x7F, -1, 0x7F, -1, (byte) move[0], -2, -2});
                continue;
            }
            expected.write(new byte[] {'R', 0, 1});
            for (int value : move)
            {
                // Big-endian split with the low 8 bits kept by the cast: 265 gives 1, 9 and 40
                // gives 0, 40.
                expected.write(new byte[] {(byte) (value >> 8), (byte) value});
            }
            expected.write(new byte[] {-2, -2});
        }
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Frames arrive over time, so each poll drains what was sent and appends it until at least
        // the expected length is in; any extra bytes then fail the equality.
        RobotSide.await(() ->
        {
            sent.writeBytes(RobotSide.sent(socket));
            return sent.size() >= expected.size();
        });
        assertArrayEquals(expected.toByteArray(), sent.toByteArray());
        // 1.5 s between each two of the 12 frames
        assertTrue(SystemClock.uptimeMillis() - clicked >= 11 * 1500);
    }

    @Test
    public void backClosesTheLinkAndOpensMainScreenWithTheDevice()
    {
        screen.onBackPressed();

        assertFalse(socket.isConnected());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainScreen.class.getName(), next.getComponent().getClassName());
        assertEquals(robot, next.getParcelableExtra("btdevice"));
    }
}
