package com.hyphenate.easeui.utils;

import com.hyphenate.chat.DemoHelper;
import com.hyphenate.chat.utils.UserInfoCache;
import com.hyphenate.easeui.domain.EaseUser;

public class EaseUserUtils {
    /** The fetched profile when there is one, else the contact; null for an unknown user. */
    public static EaseUser getUserInfo(String username) {
        EaseUser user = UserInfoCache.getInstance().getUser(username);
        if (user == null) {
            user = DemoHelper.getInstance().getContactList().get(username);
        }
        return user;
    }
}
