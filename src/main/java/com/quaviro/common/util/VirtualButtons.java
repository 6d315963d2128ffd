/*
 * Reads two DisplayMetrics from the activity's default display, the usable one and the real one,
 * and treats their height difference as the navigation bar.
 */
package com.quaviro.common.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * 简介：虚拟按键（导航栏）
 */
public class VirtualButtons {

    /**
     * The on-screen navigation bar's height in pixels: the display's real height less its usable
     * height, 0 when there is none.
     */
    public static int getNavigationBarHeight(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics usable = new DisplayMetrics();
        display.getMetrics(usable);
        DisplayMetrics real = new DisplayMetrics();
        display.getRealMetrics(real);
        // Example: a real height of 2340 and a usable height of 2208 give 132; max turns any
        // negative difference into 0.
        return Math.max(0, real.heightPixels - usable.heightPixels);
    }
}
