/*
 * Reads the last known position from an enabled provider and posts it, with the stored user id, to
 * the location endpoint. No fresh fix is requested, so the position may be old, or empty when none
 * is cached.
 */
package com.tormeria.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.tormeria.BaseApplication;
import com.tormeria.data.cache.UserDataCache;
import com.tormeria.http.HttpCallBackListener;
import com.tormeria.http.HttpRequest;
import com.tormeria.http.HttpResult;

import java.util.HashMap;
import java.util.Map;

public class LocationUtil {
    private static LocationUtil instance = new LocationUtil();

    public static LocationUtil getInstance() {
        return instance;
    }

    /**
     * "lng,lat" of the last known location, or "" when there is none or no permission.
     */
    public String getLocation() {
        LocationManager manager = (LocationManager) BaseApplication.appContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Providers are tried in the order the system lists them, and the first one with a
            // cached fix wins, not necessarily the newest fix.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location.getLongitude() + "," + location.getLatitude();
                }
            }
        } catch (SecurityException e) {
            Log.w("no location permission");
        }
        return "";
    }

    public void uploadLocation() {
        Map<String, String> params = new HashMap<>();
        // The id comes from the cached login data, so before login it is null and HttpRequest
        // sends it as an empty field.
        params.put("userId", UserDataCache.getInstance().getUserInfo().user.id);
        params.put("location", getLocation());
        HttpRequest.getInstance().post("/api/location", params, new HttpCallBackListener<String>() {
            @Override
            public void onBack(HttpResult<String> httpResult) {
                // The result is only logged; a failure is not retried.
                Log.d("location", httpResult.code + " " + httpResult.msg);
            }
        });
    }
}
