/*
 * Shows the account sign-up screen. It checks the phone number and password typed in, then posts
 * them to the server's register endpoint. The reply code picks the next step: code 1 offers to
 * open the login screen, code 2 caches the password and passes the parsed login data to
 * LoginActivity.doCheckCode, and any other code shows the server message. A second method creates
 * an account through the chat SDK on a background thread and reports the result back on the UI
 * thread.
 */
package com.tormeria.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.tormeria.R;
import com.tormeria.data.bean.UserLoginInfo;
import com.tormeria.data.cache.UserDataCache;
import com.tormeria.http.HttpCallBackListener;
import com.tormeria.http.HttpRequest;
import com.tormeria.http.HttpResult;
import com.tormeria.util.AppInfoUtil;
import com.tormeria.util.ToastUtil;
import com.hyphenate.EMError;
import com.hyphenate.chat.DemoHelper;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;

import java.util.HashMap;
import java.util.Map;

/**
 * @Des 注册账号页
 */
public class RegisterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setToolbarTitle("注册");
        // This runs after setContentView because findViewById only finds the input views once the
        // layout has been inflated.
        initview();
    }

    private void initview() {
        final EditText registName = (EditText) findViewById(R.id.regist_editname);
        //注册密码
        final EditText pwdEdit = (EditText) findViewById(R.id.regist_pwd);

        View submit = findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The value is trimmed before the checks, so spaces around the number do not count
                // toward its length.
                String regName = registName.getText().toString().trim();
                if (TextUtils.isEmpty(regName)) {
                    ToastUtil.show("请填写注册号码。");
                    return;
                }
                // Only the length is checked here. A 10-character entry is rejected, and any 11-
                // or 12-character entry passes.
                if (regName.length() != 11 && regName.length() != 12) {
                    ToastUtil.show("请填写正确的手机号码。");
                    return;
                }

                String pwd = pwdEdit.getText().toString().trim();
                if (TextUtils.isEmpty(pwd)) {
                    ToastUtil.show("请填写密码。");
                    return;
                }
                // The trimmed length must be between 6 and 20 inclusive. A 5-character password
                // gets the toast, and a 20-character one passes.
                if (pwd.length() < 6 || pwd.length() > 20) {
                    ToastUtil.show("请填写6-20位的密码。");
                    return;
                }
                // This is reached only when all four checks pass. Each failing check shows one
                // toast and returns, so the user sees at most one message per tap.
                registerAccount(regName, pwd);
            }
        });
    }

    /**
     * 注册
     **/
    private void registerAccount(final String phone, final String pwd) {
        // The request body holds the app's oemId together with the phone and password exactly as
        // they were validated.
        Map<String, String> ps = new HashMap<>();
        ps.put("oemId", AppInfoUtil.getInstance().getOemId());
        ps.put("phone", phone);
        ps.put("pwd", pwd);
        showProgressDialog("注册中...");
        HttpRequest.getInstance().post("/api/register", ps, new HttpCallBackListener<String>() {
            @Override
            public void onBack(HttpResult<String> httpResult) {
                // Code 1 means plain success. The confirm button opens LoginActivity and closes
                // this screen, so Back from login does not return here.
                if (httpResult.code == 1) {
                    showAlertDialog("温馨提示:", "恭喜你注册成功，现在就去登录?", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showProgressDialog("正在登录中...");
                            Intent intent = new Intent(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                } else if (httpResult.code == 2) {
                    // For code 2 the reply text carries login data. The entered password is
                    // cached, the text is parsed with fastjson into UserLoginInfo and passed to
                    // doCheckCode with this context, and then the screen closes.
                    UserDataCache.getInstance().setPassword(pwd);
                    UserLoginInfo info = JSON.parseObject(httpResult.text, UserLoginInfo.class);
                    LoginActivity.doCheckCode(info, context);
                    finish();
                } else {
                    // Any other code dismisses the progress dialog and shows the message the
                    // server sent.
                    cancelProgressDialog();
                    ToastUtil.show(httpResult.msg);
                }
            }
        });

    }

    /**
     * 调用SDK注册方法
     */
    private void registerEase(final String username, final String pwd) {
        // createAccount is a blocking network call, so it runs on a new thread. Every UI change is
        // posted back through runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // call method in SDK
                    EMClient.getInstance().createAccount(username, pwd);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            cancelProgressDialog();
                            // On success the username is recorded as the current user in
                            // DemoHelper, and then the screen closes.
                            DemoHelper.getInstance().setCurrentUserName(username);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.Registered_successfully), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } catch (final HyphenateException e) {
                    // The exception is declared final so the inner Runnable can read its error
                    // code on the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            cancelProgressDialog();
                            // Known SDK error codes each map to their own string resource. Any
                            // code not listed falls through to the generic registration-failed
                            // message.
                            int errorCode = e.getErrorCode();
                            if (errorCode == EMError.NETWORK_ERROR) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.network_anomalies), Toast.LENGTH_SHORT).show();
                            } else if (errorCode == EMError.USER_ALREADY_EXIST) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.User_already_exists), Toast.LENGTH_SHORT).show();
                            } else if (errorCode == EMError.USER_AUTHENTICATION_FAILED) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.registration_failed_without_permission), Toast.LENGTH_SHORT).show();
                            } else if (errorCode == EMError.USER_ILLEGAL_ARGUMENT) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.illegal_user_name), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.Registration_failed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }).start();

    }

}
