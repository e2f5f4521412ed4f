/*
 * In-memory map of profiles by user name, shared through a singleton; EaseUserUtils looks here
 * before the contact list, and UserProfileManager.reset clears it.
 */
package com.hyphenate.chat.utils;

import com.hyphenate.easeui.domain.EaseUser;

import java.util.HashMap;
import java.util.Map;

/**
 * The profiles fetched from the server this run, by user name.
 */
public class UserInfoCache {
    private static UserInfoCache instance = new UserInfoCache();
    private Map<String, EaseUser> users = new HashMap<String, EaseUser>();

    public static UserInfoCache getInstance() {
        return instance;
    }

    public void setUser(EaseUser user) {
        // A later profile with the same name replaces the earlier one.
        users.put(user.getUsername(), user);
    }

    public EaseUser getUser(String username) {
        return users.get(username);
    }

    public void clear() {
        users.clear();
    }
}
