/*
 * Records the last callback request's number and time in preferences. The time is stored as
 * decimal text because PrefersUtil only stores strings.
 */
package com.tormeria.data.cache;

import com.tormeria.util.PrefersUtil;

/**
 * The last callback request: number and time.
 */
public class CallBackCache {
    private static CallBackCache instance = new CallBackCache();

    public static CallBackCache getInstance() {
        return instance;
    }

    public void setPhone(String phone) {
        PrefersUtil.getSingle().setValue("callback_phone", phone);
    }

    public void setTime(long time) {
        PrefersUtil.getSingle().setValue("callback_time", String.valueOf(time));
    }
}
