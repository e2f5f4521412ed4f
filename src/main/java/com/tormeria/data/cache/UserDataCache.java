/*
 * Stores the signed-in account's phone, password and login reply in preferences, and caches the
 * parsed login data in memory after the first read. setUserInfo keeps both the parsed object and
 * the raw text, so getUserInfo can rebuild the object after a restart. clearAll blanks each key in
 * KEYS and drops the cached object.
 */
package com.tormeria.data.cache;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tormeria.data.bean.UserLoginInfo;
import com.tormeria.util.EncryptionUtil;
import com.tormeria.util.PrefersUtil;

/**
 * The logged-in account: phone, password and the login data, kept in preferences.
 */
public class UserDataCache {
    private static UserDataCache instance = new UserDataCache();
    /**
     * The preference keys that clearAll blanks; a new stored field is only cleared by clearAll if
     * its key is added here.
     */
    private static final String[] KEYS = {"account", "password", "user_info"};
    private UserLoginInfo userInfo;

    public static UserDataCache getInstance() {
        return instance;
    }

    public String getAccount() {
        return PrefersUtil.getSingle().getStrValue("account", "");
    }

    public void setAccount(String account) {
        PrefersUtil.getSingle().setValue("account", account);
    }

    public String getPassword() {
        return PrefersUtil.getSingle().getStrValue("password", "");
    }

    public void setPassword(String password) {
        PrefersUtil.getSingle().setValue("password", password);
    }

    /**
     * The password md5-ed, unless it is already a 32-character md5.
     */
    public String getMD5Password() {
        String password = getPassword();
        // Length alone decides: any 32-character value, such as an md5 saved earlier, is passed
        // through as is, while values of any other length are hashed.
        return password.length() == 32 ? password : EncryptionUtil.md5Encode(password);
    }

    public UserLoginInfo getUserInfo() {
        if (userInfo == null) {
            String text = PrefersUtil.getSingle().getStrValue("user_info", "");
            // An empty or missing value gives a blank UserLoginInfo whose user and im objects
            // exist but hold null fields.
            userInfo = TextUtils.isEmpty(text) ? new UserLoginInfo() : JSON.parseObject(text, UserLoginInfo.class);
        }
        return userInfo;
    }

    /**
     * Keeps the login data from a login reply's text.
     */
    public void setUserInfo(String text) {
        userInfo = JSON.parseObject(text, UserLoginInfo.class);
        PrefersUtil.getSingle().setValue("user_info", text);
    }

    public void clearAll() {
        for (String key : KEYS) {
            PrefersUtil.getSingle().setValue(key, "");
        }
        userInfo = null;
    }
}
