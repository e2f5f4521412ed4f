/*
 * Forwards debug and warning lines to android.util.Log while the disable flag is false. Messages
 * pass through String.valueOf, so a null message prints as "null".
 */
package com.tormeria.util;

/**
 * The app's log switch over android.util.Log.
 */
public class Log {
    private static final String TAG = "ecall";
    private static boolean disAbledLog = false;

    public static boolean isDisAbledLog() {
        return disAbledLog;
    }

    public static void d(String tag, String msg) {
        if (!disAbledLog) {
            android.util.Log.d(tag, String.valueOf(msg));
        }
    }

    public static void w(String msg) {
        if (!disAbledLog) {
            android.util.Log.w(TAG, String.valueOf(msg));
        }
    }
}
