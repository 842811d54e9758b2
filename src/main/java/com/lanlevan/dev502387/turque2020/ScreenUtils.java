package com.lanlevan.dev502387.turque2020;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen queries used to size the track grid.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * True when the screen's size class is large or extra large.
     */
    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The display's width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
