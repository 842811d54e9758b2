package com.lanlevan.dev502387.turque2020;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts a player under Robolectric, the host here, plays the device's part for it, and prints
 * the track titles on its screen. Not a test: it asserts nothing, and surefire runs it only when
 * named, as the README says:
 * mvn -q test -Dtest=PlayerLauncher -Dplayer=Audioplayer_1590857303_6e5ed93bc4
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher {

    @Test
    public void launch() throws Exception {
        Device.boot();
        String name = System.getProperty("player", "Audioplayer_1590857303_6e5ed93bc4");
        Class<? extends Activity> player = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(player).setup();
        Device.runStartedServices();
        RecyclerView grid = (RecyclerView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        System.out.println(name + " shows:");
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
        }
        controller.destroy();
        Device.shutdown();
    }
}
