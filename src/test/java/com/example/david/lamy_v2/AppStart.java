/*
 * Finds the launcher activity through the package manager instead of naming a class, builds it
 * with the intent a real launch would carry, and prints the name and address of each list row. It
 * asserts nothing, so it fails only if startup throws.
 */
package com.example.david.lamy_v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start, not a test: Robolectric plays the phone. It pairs one stand-in device, the
 * robot's Bluetooth module, through Robolectric's Bluetooth shadow, starts the manifest's launcher
 * activity and prints each row that its list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        // Must run before the launcher is built, because its onCreate reads the bonded devices
        // once.
        RobotSide.pairRobot();
        Context phone = RuntimeEnvironment.getApplication();
        Intent launch = phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        // setup runs the lifecycle up to visible, so the list has been laid out and has child rows
        // to count.
        ListView list = Robolectric.buildActivity(launcher, launch).setup().get().findViewById(R.id.lvDevices);

        System.out.println(launcher.getSimpleName() + " shows " + list.getChildCount() + " paired device(s):");
        // getChildCount counts only laid-out rows, which for a one-device list is every item.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.tvDeviceName)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.tvDeviceAddress)).getText());
        }
    }
}
