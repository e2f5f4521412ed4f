/*
 * Reads and writes string values in the private preferences file "ecall", fetching it from the
 * application context on every call.
 */
package com.tormeria.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormeria.BaseApplication;

/**
 * The app's shared preferences.
 */
public class PrefersUtil {
    private static PrefersUtil single = new PrefersUtil();

    public static PrefersUtil getSingle() {
        return single;
    }

    private SharedPreferences prefs() {
        return BaseApplication.appContext.getSharedPreferences("ecall", Context.MODE_PRIVATE);
    }

    public String getStrValue(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public void setValue(String key, String value) {
        // apply writes to disk in the background; the value is visible to reads at once but may be
        // lost if the process dies first.
        prefs().edit().putString(key, value).apply();
    }
}
