/*
 * Checks the frames RobotControl writes for each input path (mode radio button, seek bar release,
 * typed values, magnet toggle) and how it parses the robot's answers. Fed bytes reach the screen
 * only after the link's thread reads and broadcasts them, so assertions on the views wait with
 * RobotSide.await.
 */
package com.example.david.lamy_v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RobotControlTest
{
    /**
     * Every frame asserted here ends with two of these.
     */
    private static final byte EOT = (byte) 0xFE;

    private final RobotControl screen = RobotSide.open(RobotControl.class, RobotSide.pairRobot());
    private final BluetoothSocket socket = RobotSide.socket(screen.mBluetoothConnection);

    @Test
    public void axisControlRelabelsResetsTheBarsAndSendsItsPreset() throws Exception
    {
        screen.findViewById(R.id.rdb_Achsensteuerung).performClick();

        assertEquals("  R1:", text(R.id.txt_seekbar1));
        assertEquals("  P:", text(R.id.txt_box2));
        // 72 is the maximum this mode sets on the first bar.
        assertEquals(72, ((SeekBar) screen.findViewById(R.id.seekBar_1)).getMax());
        // Preset frame: 'R', 0, 4, big-endian 0, 105 and 90, one byte 0, then the terminator pair.
        assertArrayEquals(new byte[] {'R', 0, 4, 0, 0, 0, 105, 0, 90, 0, EOT, EOT}, RobotSide.sent(socket));
    }

    @Test
    public void releasingASeekBarInMoveLSendsTheOffsetCoordinate() throws Exception
    {
        SeekBar bar = screen.findViewById(R.id.seekBar_1);
        // setProgress alone fires no release, so the test calls onStopTrackingTouch itself as a
        // finished drag would.
        bar.setProgress(100);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);

        // Progress 100 goes out as -76 (bytes -1, -76, i.e. 0xFFB4), so 176 is subtracted before
        // sending; the toast shows the same value.
        assertArrayEquals(new byte[] {'R', 0, 2, -1, -76, 0, 0, 0, 100, EOT, EOT}, RobotSide.sent(socket));
        assertEquals("Seek bar progress is :-76", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendWritesTheTypedMoveTheSpeedOnlyFrameOrNothing() throws Exception
    {
        // Order is x, y, z, speed; -20 goes out as -1, -20, its two's-complement 16-bit form.
        type("10", "-20", "30", "");
        RobotSide.clickButton(screen, "Send");
        assertArrayEquals(new byte[] {'R', 0, 2, 0, 10, -1, -20, 0, 30, EOT, EOT}, RobotSide.sent(socket));

        type("", "", "", "50");
        RobotSide.clickButton(screen, "Send");
        // With coordinates empty and only speed typed, each coordinate slot becomes 32767 (0x7F,
        // 0xFF) and the 50 does not appear in the 11 bytes.
        assertArrayEquals(new byte[] {'R', 0, 2, 0x7F, -1, 0x7F, -1, 0x7F, -1, EOT, EOT}, RobotSide.sent(socket));

        type("", "", "", "");
        RobotSide.clickButton(screen, "Send");
        assertEquals("One or more text boxes are empty!", ShadowToast.getTextOfLatestToast());
        // sent drains what it reads, so a length of 0 proves this click wrote nothing.
        assertEquals(0, RobotSide.sent(socket).length);

        // Each box fails differently: a fraction, 40000 above 32767, and a lone minus sign.
        type("1.5", "40000", "-", "");
        RobotSide.clickButton(screen, "Send");
        assertEquals("Values must be whole numbers from -32768 to 32767!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, RobotSide.sent(socket).length);
    }

    @Test
    public void magnetToggleSendsByte9On() throws Exception
    {
        screen.findViewById(R.id.tog_btn_magnet).performClick();

        // Three 32767 slots, then byte 1 for on, in the header-4 frame.
        assertArrayEquals(new byte[] {'R', 0, 4, 0x7F, -1, 0x7F, -1, 0x7F, -1, 1, EOT, EOT}, RobotSide.sent(socket));
    }

    @Test
    public void feedbackShowsMyPositionAcrossChunksAndLogsImAlive() throws Exception
    {
        // The first 0x05 message is whole; the second starts at the chunk's end (0x05, 1, 33) and
        // is only finished by the next feed, so the screen must keep partial bytes between
        // broadcasts.
        RobotSide.feed(socket, 0x05, 0, 32, 1, 48, 0, 64, 0xFE, 0x05, 1, 33);
        RobotSide.await(() -> text(R.id.txt_x).equals("32"));
        // Each value shows only the second byte of its pair, so 1, 48 displays 48.
        assertEquals("48", text(R.id.txt_y));
        assertEquals("64", text(R.id.txt_z));

        RobotSide.feed(socket, 1, 49, 1, 65, 0xFE);
        RobotSide.await(() -> text(R.id.txt_x).equals("33"));
        assertEquals("49", text(R.id.txt_y));
        assertEquals("65", text(R.id.txt_z));

        // two messages in one chunk
        RobotSide.feed(socket, 0x01, 0xFE, 0x05, 0, 34, 0, 50, 0, 66, 0xFE);
        // The one-byte 0x01 message only writes to the log, so the wait polls ShadowLog instead of
        // a view.
        RobotSide.await(() -> RobotSide.logged("RobotControl", "Robot is Alive !!"));
        RobotSide.await(() -> text(R.id.txt_x).equals("34"));
        assertEquals("50", text(R.id.txt_y));
        assertEquals("66", text(R.id.txt_z));
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Sets all four boxes every time, so text from an earlier case never carries into the next.
     */
    private void type(String x, String y, String z, String speed)
    {
        ((TextView) screen.findViewById(R.id.txt_edit_1)).setText(x);
        ((TextView) screen.findViewById(R.id.txt_edit_2)).setText(y);
        ((TextView) screen.findViewById(R.id.txt_edit_3)).setText(z);
        ((TextView) screen.findViewById(R.id.txt_edit_Speed)).setText(speed);
    }
}
