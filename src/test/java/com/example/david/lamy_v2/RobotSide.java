/*
 * Gives tests the robot's end of a shadowed Bluetooth link. pairRobot must run before an activity
 * is built, because screens read the bonded devices or the device extra at creation, and open
 * passes the device the way the app's screens do. sent drains the bytes written so far, so each
 * call returns only what came after the previous call, while feed writes bytes the link's reading
 * thread then gets from its input stream.
 */
package com.example.david.lamy_v2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * The robot's side of the link in tests: a paired device through Robolectric's Bluetooth shadow,
 * and the socket's shadow streams to read what the app sent and to feed what the robot answers.
 */
final class RobotSide
{
    static BluetoothDevice pairRobot()
    {
        // Fixed name and address so tests can assert them on a list row.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Robot arm");
        // Replaces the bonded set with exactly this device, so the launcher list has one row.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        return device;
    }

    static <T extends Activity> T open(Class<T> screen, BluetoothDevice device)
    {
        Intent intent = new Intent().putExtra("btdevice", device);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void clickButton(Activity screen, String text)
    {
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose text contains the string, ignoring case; the first match in tree
        // order is clicked, and no match throws IndexOutOfBoundsException.
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    static boolean logged(String tag, String message)
    {
        // Exact equality over every entry logged under the tag during this test.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }

    /** Waits until the screen's link is connected and returns its socket. */
    static BluetoothSocket socket(BluetoothConnectionService link)
    {
        // mOutStream is set only after connect returns, while mSocket is set before it, so waiting
        // on the stream makes the returned socket a connected one.
        await(() -> link.mOutStream != null);
        return link.mSocket;
    }

    /** Everything the app has written to the robot so far. */
    static byte[] sent(BluetoothSocket socket)
    {
        try
        {
            InputStream sink = shadowOf(socket).getOutputStreamSink();
            // available counts what is buffered now; reading it consumes it, which gives the drain
            // behavior.
            byte[] bytes = new byte[sink.available()];
            sink.read(bytes);
            return bytes;
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    static void feed(BluetoothSocket socket, int... bytes) throws IOException
    {
        byte[] chunk = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
        {
            // Takes ints so callers can write 0xFE without casts; the cast keeps the low 8 bits,
            // so 0xFE becomes -2.
            chunk[i] = (byte) bytes[i];
        }
        shadowOf(socket).getInputStreamFeeder().write(chunk);
    }

    /** Runs the main looper until the condition holds, for broadcasts sent from the link's thread. */
    static void await(BooleanSupplier condition)
    {
        // At most 500 rounds with a 10 ms sleep, about 5 s plus idling, before failing.
        for (int i = 0; i < 500; i++)
        {
            // Runs the main-looper work queued so far, delivering broadcasts posted by the reading
            // thread, and only then checks the condition so it sees their effect.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return;
            }
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                // Keeps the interrupt flag set and goes on polling.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out");
    }
}
