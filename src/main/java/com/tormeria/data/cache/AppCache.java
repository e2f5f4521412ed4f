/*
 * Keeps the server's app config in memory, loading it lazily from the saved reply text in
 * preferences, along with the version record and the local area code. The setters take both the
 * parsed object and the raw reply, so the config can be parsed again after a restart.
 */
package com.tormeria.data.cache;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tormeria.data.bean.AppConfigInfo;
import com.tormeria.data.bean.VersionInfo;
import com.tormeria.util.PrefersUtil;

/**
 * The app config and version from the server, kept with the reply text they came in, and the
 * area code put before local numbers.
 */
public class AppCache {
    private static AppCache instance = new AppCache();
    private AppConfigInfo appConfigInfo;
    private VersionInfo versionInfo;

    public static AppCache getInstance() {
        return instance;
    }

    public AppConfigInfo getAppConfigInfo() {
        if (appConfigInfo == null) {
            String text = PrefersUtil.getSingle().getStrValue("app_config", "");
            // The saved text is the whole reply, so the config sits under its "data" key. With no
            // saved text or no data, an empty AppConfigInfo is used instead.
            AppConfigInfo saved = TextUtils.isEmpty(text) ? null : JSON.parseObject(text).getObject("data", AppConfigInfo.class);
            appConfigInfo = saved == null ? new AppConfigInfo() : saved;
        }
        return appConfigInfo;
    }

    public void setAppConfigInfo(AppConfigInfo info, String text) {
        appConfigInfo = info;
        PrefersUtil.getSingle().setValue("app_config", text);
    }

    public void setVersionInfo(String text, VersionInfo info) {
        versionInfo = info;
        PrefersUtil.getSingle().setValue("version_info", text);
    }

    public String getAreaCode() {
        return PrefersUtil.getSingle().getStrValue("area_code", "");
    }

    public void setAreaCode(String areaCode) {
        PrefersUtil.getSingle().setValue("area_code", areaCode);
    }
}
