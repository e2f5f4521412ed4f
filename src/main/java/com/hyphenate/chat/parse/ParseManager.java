/*
 * Fetches user profiles for chat ids from the HTTP backend, merges them into cached contact
 * objects, and uploads avatar files. The list overload of getContactInfos joins ids into one
 * comma-separated string and passes it to the string overload, which does the request.
 * asyncGetUserInfo and asyncGetCurrentUserInfo send a single id through that same path and return
 * only the first user. Every fetched user is put in UserInfoCache, but is written to the database
 * only if it is already stored there. uploadParseAvatar blocks until the server answers and
 * returns the data string, or null.
 */
package com.hyphenate.chat.parse;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tormeria.data.cache.UserDataCache;
import com.tormeria.http.HttpCallBackListener;
import com.tormeria.http.HttpRequest;
import com.tormeria.http.HttpResult;
import com.tormeria.util.Log;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.DemoHelper;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.db.DemoDBManager;
import com.hyphenate.chat.utils.UserInfoCache;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseCommonUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class ParseManager {

    private final static String CONFIG_USERNAME = "username";
    private final static String CONFIG_NICK = "nickname";
    private final static String CONFIG_TABLE_NAME = "hxuser";
    private final static String CONFIG_AVATAR = "avatar";

    private static final String ParseAppID = "YOUR_PARSE_APP_ID";
    private static final String ParseClientKey = "YOUR_PARSE_CLIENT_KEY";

    private static final String TAG = ParseManager.class.getSimpleName();
    /**
     * Eager singleton, built when the class loads, so getInstance never returns null.
     */
    private static ParseManager instance = new ParseManager();

    private ParseManager() {
    }

    public static ParseManager getInstance() {
        return instance;
    }

    public void onInit(Context context) {
    }

    /**
     * Builds a leading comma and then drops it: ["a","b"] gives ",a,b" and then "a,b". An empty
     * list sends no request, so the callback is never called.
     */
    public void getContactInfos(List<String> hxids, final EMValueCallBack<List<EaseUser>> callback) {
        StringBuffer sb = new StringBuffer();
        for (String hxid : hxids) {
            sb.append(",").append(hxid);
        }
        if (sb.length() != 0) {
            sb.deleteCharAt(0);
            getContactInfos(sb.toString(), callback);
        }
    }

    /**
     * A null or empty id string sends no request and never calls the callback.
     */
    public void getContactInfos(String hxids, final EMValueCallBack<List<EaseUser>> callback) {
        if (!TextUtils.isEmpty(hxids)) {
            Map<String, String> map = new HashMap<String, String>();
            // Needs the logged-in user's info in UserDataCache, because the caller's own
            // communicateId is sent with every query.
            map.put("userImid", UserDataCache.getInstance().getUserInfo().im.communicateId);
            map.put("imIds", hxids);
            HttpRequest.getInstance().post("/api/friend/queryFriendInfo", map, new HttpCallBackListener<EaseUser>() {
                @Override
                public void onBack(HttpResult<EaseUser> httpResult) {
                    // Code 1 is success; any other code goes to onError with the server's code and
                    // message.
                    if (httpResult.code == 1) {
                        // 接口实际返回的是用户列表
                        List<EaseUser> users = (List) httpResult.data;
                        if (users != null) {
                            for (EaseUser user : users) {
                                EaseCommonUtils.setUserInitialLetter(user);
                                // Reuses the contact object already held in DemoHelper's contact
                                // list, so its fields are updated in place. A new EaseUser is made
                                // only for users who are not contacts.
                                EaseUser easeUser = DemoHelper.getInstance().getContactList().get(user.getUsername());
                                if (easeUser == null) {
                                    easeUser = new EaseUser(user.getUsername());
                                }
                                easeUser.setId(user.getId());
                                easeUser.setImId(user.getImId());
                                easeUser.setAvatar(user.getAvatar());
                                easeUser.setNick(user.getNick());
                                easeUser.setPhone(user.getPhone());
                                easeUser.setBirthday(user.getBirthday());
                                easeUser.setGender(user.getGender());
                                easeUser.setUserSign(user.getUserSign());
                                easeUser.setArea(user.getArea());
                                UserInfoCache.getInstance().setUser(easeUser);
                                // Users who are not already stored as database contacts are cached
                                // in memory only, so this lookup never adds strangers to the
                                // contact table.
                                if(DemoDBManager.getInstance().getContactList().containsKey(easeUser.getUsername()))
                                {
                                    DemoDBManager.getInstance().saveContact(easeUser);
                                }
                            }
                        }

                        // Passes on the server's own list, which may be null, not the merged
                        // contact objects built above.
                        if (callback != null) {
                            callback.onSuccess(users);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(httpResult.code, httpResult.msg);
                        }
                    }
                }
            });

        }
    }

    public void asyncGetCurrentUserInfo(final EMValueCallBack<EaseUser> callback) {
        final String username = EMClient.getInstance().getCurrentUser();
        asyncGetUserInfo(username, callback);
    }

    public void asyncGetUserInfo(final String username, final EMValueCallBack<EaseUser> callback) {

        // The single username is sent as the whole imIds string.
        getContactInfos(username, new EMValueCallBack<List<EaseUser>>() {
            @Override
            public void onSuccess(List<EaseUser> easeUsers) {
                if (callback != null) {
                    // A null or empty result becomes error 404 ("server has no such user"), so
                    // callers get either exactly one user or an error.
                    if (easeUsers != null && easeUsers.size() > 0) {
                        callback.onSuccess(easeUsers.get(0));
                    }
                    else {
                        callback.onError(404, "服务器没有此用户");
                    }
                }
            }

            @Override
            public void onError(int i, String s) {
                if (callback != null) {
                    callback.onError(i, s);
                }
            }
        });

    }

    /**
     * Synchronous upload, with the file named after the current chat user plus ".jpg". The uid is
     * sent as the userId form field.
     */
    public String uploadParseAvatar(File file, String uid) {
        String name = EMClient.getInstance().getCurrentUser();
        HashMap<String, String> param = new HashMap<>();
        param.put("userId", uid);
        try {
            Response response = HttpRequest.getInstance().postFileSync("/api/uploadAvatar", param, name + ".jpg", file);
            if (response.isSuccessful()) {
                String value = response.body().string();
                // The body is parsed as an HttpResult, and its data field is returned only when
                // the code is 1.
                HttpResult<String> result = JSON.parseObject(value, HttpResult.class);
                if (result.code == 1) {
                    return result.data;
                }
            }
            // Reached on an HTTP failure or a non-1 code: the response is logged and closed, and
            // null is returned.
            Log.w(JSON.toJSONString(response));
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


}
