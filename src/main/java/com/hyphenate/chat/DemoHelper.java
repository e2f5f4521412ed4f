/*
 * Process-wide singleton that wires the IM client into the app. init runs once from the
 * Application. It initialises the client and DemoDBManager, then registers listeners: received
 * chat messages become a "message_refresh" broadcast, and CMD messages with the group-money action
 * go to RedPacketUtil. The contact map is cached for the logged-in user and rebuilt from the
 * database when that user changes or logout clears it. The contact listener and every screen share
 * that one map.
 */
package com.hyphenate.chat;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tormeria.util.PrefersUtil;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.db.DemoDBManager;
import com.hyphenate.chat.parse.ParseManager;
import com.hyphenate.chat.parse.UserProfileManager;
import com.hyphenate.chat.utils.RedPacketUtil;
import com.hyphenate.easeui.domain.EaseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Ties the IM client to the app: contacts, current user, incoming messages.
 */
public class DemoHelper {

    private static final String KEY_USERNAME = "current_username";
    private static DemoHelper instance = new DemoHelper();

    private Context appContext;
    private UserProfileManager userProManager = new UserProfileManager();
    private Map<String, EaseUser> contactList;
    /**
     * The IM user that contactList was loaded for; a different login triggers a reload instead of
     * returning another user's contacts.
     */
    private String contactListUser;

    public static DemoHelper getInstance() {
        return instance;
    }

    public void init(Context context) {
        appContext = context.getApplicationContext();
        EMClient.getInstance().init(context);
        // Must come before any DemoDBManager.getInstance call, and getContactList makes one.
        DemoDBManager.init(context);
        EMClient.getInstance().chatManager().addMessageListener(new EMMessageListener() {
            @Override
            public void onMessageReceived(List<EMMessage> messages) {
                appContext.sendBroadcast(new Intent("message_refresh"));
            }

            @Override
            public void onCmdMessageReceived(List<EMMessage> messages) {
                for (EMMessage message : messages) {
                    // Only this action is handled; other CMD messages in the batch are ignored.
                    if ("refresh_group_money_action".equals(((EMCmdMessageBody) message.getBody()).action())) {
                        RedPacketUtil.receiveRedPacketAckMessage(message);
                    }
                }
            }
        });
        // A contact added to the roster is stored, then its profile is fetched into it.
        EMClient.getInstance().contactManager().setContactListener(new EMContactListener() {
            @Override
            public void onContactAdded(String username) {
                EaseUser user = new EaseUser(username);
                // getContactList loads the map first if needed, so the new contact lands in the
                // current user's map before its row is written.
                getContactList().put(username, user);
                DemoDBManager.getInstance().saveContact(user);
                ParseManager.getInstance().getContactInfos(username, null);
            }
        });
    }

    public UserProfileManager getUserProfileManager() {
        return userProManager;
    }

    public void logout(boolean unbind, EMCallBack callback) {
        // Clearing the map forces the next getContactList to reload from whichever database is
        // current then.
        contactList = null;
        EMClient.getInstance().logout(unbind, callback);
    }

    public boolean isLoggedIn() {
        return EMClient.getInstance().isLoggedInBefore();
    }

    /**
     * Loaded from the logged-in user's database once, then kept in step with it; the stored contacts'
     * profiles are fetched into UserInfoCache as it loads.
     */
    public Map<String, EaseUser> getContactList() {
        String user = EMClient.getInstance().getCurrentUser();
        // TextUtils.equals treats two nulls as equal, so while no one is logged in the demo.db
        // contacts stay cached.
        if (contactList == null || !TextUtils.equals(user, contactListUser)) {
            contactList = DemoDBManager.getInstance().getContactList();
            contactListUser = user;
            ParseManager.getInstance().getContactInfos(new ArrayList<String>(contactList.keySet()), null);
        }
        return contactList;
    }

    /** The logged-in IM user, else the name saved at registration. */
    public String getCurrentUsernName() {
        String username = EMClient.getInstance().getCurrentUser();
        // Example: logged out with nothing saved gives "", never null.
        return username != null ? username : PrefersUtil.getSingle().getStrValue(KEY_USERNAME, "");
    }

    public void setCurrentUserName(String username) {
        PrefersUtil.getSingle().setValue(KEY_USERNAME, username);
    }
}
