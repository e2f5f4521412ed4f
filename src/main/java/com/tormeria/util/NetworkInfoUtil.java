/*
 * Reports whether the system has an active network that is connected; with no active network the
 * answer is false.
 */
package com.tormeria.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tormeria.BaseApplication;

public class NetworkInfoUtil {

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) BaseApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
