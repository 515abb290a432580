/*
 * Checks navigation between screens and that each link closes when its activity is recreated.
 * Navigation is read from the shadow's next started intent, so no target activity is really
 * launched, and the device passed along is compared by equality with the paired one.
 */
package com.example.david.lamy_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    @Test
    public void launcherListsPairedDevicesAndOpensMainScreenWithTheTappedOne()
    {
        BluetoothDevice robot = RobotSide.pairRobot();
        // Built after pairing so its onCreate sees the device.
        Bluetooth_List list = Robolectric.buildActivity(Bluetooth_List.class).setup().get();
        ListView lv = list.findViewById(R.id.lvDevices);

        // Asking the adapter directly builds a row without layout, so the checks do not depend on
        // the ListView having laid out children.
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Robot arm", ((TextView) row.findViewById(R.id.tvDeviceName)).getText().toString());
        assertEquals("00:11:22:33:44:55", ((TextView) row.findViewById(R.id.tvDeviceAddress)).getText().toString());

        // Position 0 is the same index the click handler uses into the device list.
        lv.performItemClick(row, 0, 0);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(MainScreen.class.getName(), next.getComponent().getClassName());
        assertEquals(robot, next.getParcelableExtra("btdevice"));
    }

    @Test
    public void mainScreenOpensEachScreenWithTheDeviceAndBluetoothListWithout()
    {
        BluetoothDevice robot = RobotSide.pairRobot();
        // Buttons and target classes pair up by index; the first three must carry the device and
        // the list screen none.
        String[] buttons = {"Command", "Robot", "Terminal", "Bluetooth"};
        Class<?>[] screens = {CommandControl.class, RobotControl.class, Terminal.class, Bluetooth_List.class};
        for (int i = 0; i < buttons.length; i++)
        {
            // A fresh MainScreen per button, so the next started intent comes from this click
            // alone.
            MainScreen main = RobotSide.open(MainScreen.class, robot);
            RobotSide.clickButton(main, buttons[i]);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // getParcelableExtra returns null when the key is absent, which is what the list
            // screen case expects.
            assertEquals(i < 3 ? robot : null, next.getParcelableExtra("btdevice"));
        }

        MainScreen main = RobotSide.open(MainScreen.class, robot);
        main.onBackPressed();
        assertEquals(Bluetooth_List.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rotatingALinkedScreenClosesItsOldLink()
    {
        Intent intent = new Intent().putExtra("btdevice", RobotSide.pairRobot());
        // The three screens share one intent, and each opens its own link.
        ActivityController<CommandControl> command = Robolectric.buildActivity(CommandControl.class, intent).setup();
        ActivityController<RobotControl> robot = Robolectric.buildActivity(RobotControl.class, intent).setup();
        ActivityController<Terminal> terminal = Robolectric.buildActivity(Terminal.class, intent).setup();
        // socket() waits for each link to connect, so the later checks observe a close rather than
        // a connect that never happened.
        BluetoothSocket[] links = {RobotSide.socket(command.get().mBluetoothConnection),
                RobotSide.socket(robot.get().mBluetoothConnection), RobotSide.socket(terminal.get().mBluetoothConnection)};

        // recreate destroys the old activity before building a new one, whose own new link is not
        // checked; the sockets saved above belong to the old instances.
        command.recreate();
        robot.recreate();
        terminal.recreate();
        for (BluetoothSocket link : links)
        {
            assertFalse(link.isConnected());
        }
    }
}
