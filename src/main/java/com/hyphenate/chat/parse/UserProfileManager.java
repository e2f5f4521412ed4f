package com.hyphenate.chat.parse;

import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.utils.UserInfoCache;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseUserUtils;

/**
 * The users' profiles as ParseManager fetches them.
 */
public class UserProfileManager {

    /** Forgets the fetched profiles (on logout). */
    public void reset() {
        UserInfoCache.getInstance().clear();
    }

    /** The current user's profile, or null while no one is logged in or it is not fetched. */
    public EaseUser getCurrentUserInfo() {
        String username = EMClient.getInstance().getCurrentUser();
        return username == null ? null : EaseUserUtils.getUserInfo(username);
    }

    public void asyncGetUserInfo(String username, EMValueCallBack<EaseUser> callback) {
        ParseManager.getInstance().asyncGetUserInfo(username, callback);
    }
}
