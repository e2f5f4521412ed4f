/*
 * Static wrapper around a single LinphoneCore for SIP calling. init creates the core.
 * refreshRegisterInfo registers or unregisters the stored account on a given domain. call places a
 * SIP call when registration is OK and otherwise opens the callback screen with the number. init
 * must run before any other method, because they all use the core.
 */
package com.tormeria.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.tormeria.data.cache.UserDataCache;
import com.tormeria.util.ToastUtil;

import org.linphone.core.LinphoneCore;

/**
 * 网络电话(SIP)：登录账号在服务器下发的域上注册；已注册时走SIP呼叫，否则走回拨。
 */
public class LinphoneHelper {
    private static LinphoneCore core;

    public static void init(Context context) {
        core = new LinphoneCore();
    }

    public static void refreshRegisterInfo(String domain, int expires, boolean reg) {
        String account = UserDataCache.getInstance().getAccount();
        // Registration needs reg to be true plus a non-empty account and domain; any other
        // combination unregisters.
        if (reg && !TextUtils.isEmpty(account) && !TextUtils.isEmpty(domain)) {
            core.register(account, UserDataCache.getInstance().getMD5Password(), domain, expires);
        } else {
            core.unregister();
        }
    }

    public static void exit() {
        core.unregister();
    }

    public static void call(View view, String number, String name) {
        if (core.getRegistrationState() == LinphoneCore.RegistrationState.Ok) {
            core.invite(number);
            ToastUtil.show("正在网络呼叫 " + (TextUtils.isEmpty(name) ? number : name));
        } else {
            Intent intent = new Intent(view.getContext(), CallBackActivity.class);
            intent.putExtra(CallBackActivity.KEY_PHONENUMBER, number);
            view.getContext().startActivity(intent);
        }
    }
}
