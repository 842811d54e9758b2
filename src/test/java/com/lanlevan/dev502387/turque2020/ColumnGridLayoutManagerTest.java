/*
 * Checks how many spans ColumnGridLayoutManager, built with 3, settles on for a list 1800 pixels
 * wide. On a large-screen configuration it gives 5, on a normal one it stays at 3, and putting the
 * same list on screen twice must not change the large-screen result.
 */
package com.lanlevan.dev502387.turque2020;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * The span count once the list has been attached the given number of times.
     */
    private static int spanCountOfList(int listWidth, int attachments) {
        // A fresh activity, list and manager on each call, so no count carries over between
        // checks.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(layoutManager);
        for (int i = 0; i < attachments; i++) {
            // The list gets an explicit width in pixels; at mdpi one dp is one pixel, so 1800 is
            // wider than the 1200 dp screen.
            activity.setContentView(list, new ViewGroup.LayoutParams(listWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            // Idling the main looper runs the layout pass that settles the span count.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void largeScreenPicksTheColumnCountClosestToTheScreenColumn() {
        assertEquals(5, spanCountOfList(1800, 1));
        // Putting the same list on screen again must give the same count.
        assertEquals(5, spanCountOfList(1800, 2));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void normalScreenKeepsTheMinimum() {
        assertEquals(3, spanCountOfList(1800, 1));
    }
}
