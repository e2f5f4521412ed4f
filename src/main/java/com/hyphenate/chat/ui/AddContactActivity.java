/*
 * Holds a static helper that sends a friend request with a fixed greeting and reports the outcome
 * as a toast.
 */
package com.hyphenate.chat.ui;

import android.app.Activity;

import com.tormeria.activity.BaseActivity;
import com.tormeria.util.ToastUtil;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;

/**
 * 添加好友。
 */
public class AddContactActivity extends BaseActivity {

    /**
     * Sends the request off the main thread; the toast comes back on it.
     */
    public static void addContact(final Activity activity, final String username) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String msg;
                try {
                    // On failure the toast carries the HyphenateException message.
                    EMClient.getInstance().contactManager().addContact(username, "加个好友吧");
                    msg = "发送请求成功，等待对方验证";
                } catch (HyphenateException e) {
                    msg = "请求添加好友失败:" + e.getMessage();
                }
                // A final copy is needed because msg is assigned in two branches, and the inner
                // Runnable can only capture effectively final locals.
                final String toast = msg;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show(toast);
                    }
                });
            }
        }).start();
    }
}
