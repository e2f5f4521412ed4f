/*
 * Supplies the common request data for the HTTP client. Headers pass through unchanged. Parameters
 * get device, app, screen and location fields, a timestamp in seconds, and finally a signature
 * computed over everything put before it. Both methods fill the caller's map in place, or a new
 * one when given null.
 */
package com.tormeria;

import com.tormeria.http.IHttpParams;
import com.tormeria.util.AppInfoUtil;
import com.tormeria.util.DeviceUtil;
import com.tormeria.util.EncryptionUtil;
import com.tormeria.util.LocationUtil;
import com.tormeria.util.ScreenUtility;

import java.util.HashMap;
import java.util.Map;

public class HttpBaseParams implements IHttpParams {

    @Override
    public Map<String, String> getHeaders(Map<String, String> headers) {
        if(headers == null) {
            headers = new HashMap<>();
        }
        return headers;
    }

    @Override
    public Map<String, String> getParams(Map<String, String> params) {
        if (params == null) {
            params = new HashMap<>();
        }
        // Whole seconds: 12345678 ms becomes "12345", so two calls within one second share a
        // timeline.
        String time = String.valueOf(System.currentTimeMillis() / 1000L);
        params.put("agentId", AppInfoUtil.getInstance().getAppId());
        params.put("oemId", BaseApplication.appContext.getString(R.string.oemid));
        params.put("deviceId", DeviceUtil.getInstance().getUniqueSign());
        params.put("appver", ""+AppInfoUtil.getInstance().getVersionCode());
        params.put("apppackage", AppInfoUtil.getInstance().getPackageName());
        params.put("location", LocationUtil.getInstance().getLocation());
        params.put("deviceType", "ANDROID");
        params.put("osver", DeviceUtil.getInstance().getOSversion());
        params.put("device_type", DeviceUtil.getInstance().getOSDevice());
        params.put("network", "WIFI");
        params.put("sc_size", ScreenUtility.getInstance().getScreenWidth()+","+ScreenUtility.getInstance().getScreenHeight());
        params.put("timeline", time);
        // Must stay last: any key added after this line is not covered by the signature.
        params.put("sign",EncryptionUtil.getParamSign(params));
        return params;
    }

}
