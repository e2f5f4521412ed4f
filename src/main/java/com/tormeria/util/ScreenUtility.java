/*
 * Returns the display width and height in pixels from the application context's resources, read
 * fresh on each call.
 */
package com.tormeria.util;

import com.tormeria.BaseApplication;

public class ScreenUtility {
    private static ScreenUtility instance = new ScreenUtility();

    public static ScreenUtility getInstance() {
        return instance;
    }

    public int getScreenWidth() {
        return BaseApplication.appContext.getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return BaseApplication.appContext.getResources().getDisplayMetrics().heightPixels;
    }
}
