/*
 * Eager singleton whose one field holds the ScreenUtility instance fetched at class load.
 */
package com.tormeria.data;

import com.tormeria.util.ScreenUtility;

public class GlobalData {
    private static GlobalData instance = new GlobalData();
    public ScreenUtility screenData = ScreenUtility.getInstance();

    public static GlobalData getInstance() {
        return instance;
    }
}
