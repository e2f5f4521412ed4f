/*
 * Gives a per-install device id kept in preferences, plus the OS release, the device model and the
 * app's target SDK.
 */
package com.tormeria.util;

import android.os.Build;

import com.tormeria.BaseApplication;

import java.util.UUID;

public class DeviceUtil {
    private static DeviceUtil instance = new DeviceUtil();

    public static DeviceUtil getInstance() {
        return instance;
    }

    /**
     * A device id made once and kept in preferences.
     */
    public String getUniqueSign() {
        String sign = PrefersUtil.getSingle().getStrValue("device_sign", "");
        if (sign.isEmpty()) {
            // The id is a random UUID without dashes, created only when none is stored. Later
            // calls return the same value until the preferences are cleared.
            sign = UUID.randomUUID().toString().replace("-", "");
            PrefersUtil.getSingle().setValue("device_sign", sign);
        }
        return sign;
    }

    public String getOSversion() {
        return Build.VERSION.RELEASE;
    }

    public String getOSDevice() {
        return Build.MODEL;
    }

    public int targetSdkVersion() {
        return BaseApplication.appContext.getApplicationInfo().targetSdkVersion;
    }
}
