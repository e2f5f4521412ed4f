// Stand-in for the Hyphenate IM SDK: a local, in-process IM client with no cloud. Accounts and the
// logged-in user are kept in SharedPreferences; conversations, roster and calls live in memory, per user.
package com.hyphenate.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.exceptions.HyphenateException;

public class EMClient {
    private static final EMClient instance = new EMClient();

    private SharedPreferences prefs;
    private final EMChatManager chatManager = new EMChatManager();
    private final EMGroupManager groupManager = new EMGroupManager();
    private final EMContactManager contactManager = new EMContactManager();
    private final EMCallManager callManager = new EMCallManager();

    public static EMClient getInstance() {
        return instance;
    }

    public void init(Context context) {
        prefs = context.getSharedPreferences("em_client", Context.MODE_PRIVATE);
    }

    /** Fails when a local account of that name has another password. */
    public void login(String user, String pwd, EMCallBack callBack) {
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pwd)) {
            callBack.onError(EMError.USER_ILLEGAL_ARGUMENT, "用户名或密码为空");
        } else if (!pwd.equals(prefs.getString("acct_" + user, pwd))) {
            callBack.onError(EMError.USER_AUTHENTICATION_FAILED, "密码错误");
        } else {
            prefs.edit().putString("user", user).apply();
            chatManager.deliver(user);
            callBack.onSuccess();
        }
    }

    /**
     * unbind is ignored here. In the Hyphenate SDK it also unbinds the device from push
     * notifications.
     */
    public void logout(boolean unbind, EMCallBack callBack) {
        prefs.edit().remove("user").apply();
        if (callBack != null) {
            callBack.onSuccess();
        }
    }

    public boolean isLoggedInBefore() {
        return getCurrentUser() != null;
    }

    public String getCurrentUser() {
        return prefs.getString("user", null);
    }

    /**
     * Being connected is the same as having a logged-in user here, whereas the SDK reports the
     * live connection to its server.
     */
    public boolean isConnected() {
        return isLoggedInBefore();
    }

    public void createAccount(String user, String pwd) throws HyphenateException {
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pwd)) {
            throw new HyphenateException(EMError.USER_ILLEGAL_ARGUMENT, "用户名或密码为空");
        }
        if (prefs.contains("acct_" + user)) {
            throw new HyphenateException(EMError.USER_ALREADY_EXIST, "用户已存在");
        }
        prefs.edit().putString("acct_" + user, pwd).apply();
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public EMContactManager contactManager() {
        return contactManager;
    }

    public EMCallManager callManager() {
        return callManager;
    }
}
