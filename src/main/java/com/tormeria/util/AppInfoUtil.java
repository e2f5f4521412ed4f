/*
 * Reads the app's label, its agent and OEM ids from string resources, and its version code and
 * package name through the application context. Each call reads the value again; nothing is
 * cached.
 */
package com.tormeria.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tormeria.BaseApplication;
import com.tormeria.R;

/**
 * The app's name, agent and OEM ids, version and package.
 */
public class AppInfoUtil {
    private static AppInfoUtil instance = new AppInfoUtil();

    public static AppInfoUtil getInstance() {
        return instance;
    }

    /**
     * BaseApplication.appContext must be set before any getter runs.
     */
    private Context context() {
        return BaseApplication.appContext;
    }

    public String getAppName() {
        return context().getApplicationInfo().loadLabel(context().getPackageManager()).toString();
    }

    /**
     * The agent id.
     */
    public String getAppId() {
        return context().getString(R.string.agent_id);
    }

    public String getOemId() {
        return context().getString(R.string.oemid);
    }

    public int getVersionCode() {
        try {
            return context().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns 0 if the package manager cannot find the app's own package.
            return 0;
        }
    }

    public String getPackageName() {
        return context().getPackageName();
    }
}
