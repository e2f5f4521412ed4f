/*
 * Login screen plus a static login routine that takes any Context. The screen prefills the saved
 * phone, checks both fields and calls doLogin. doLogin posts the phone and the password,
 * MD5-encoded unless already 32 characters, to /api/login and branches on the result code. Code 1
 * stores the account, password and user info, refreshes SIP registration, starts the IM login and
 * opens MainActivity. Code 2 stores the password and sends the user to phone validation. Any other
 * code shows the server's message.
 */
package com.tormeria.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.tormeria.R;
import com.tormeria.data.bean.AppConfigInfo;
import com.tormeria.data.bean.UserLoginInfo;
import com.tormeria.data.cache.AppCache;
import com.tormeria.data.cache.UserDataCache;
import com.tormeria.http.HttpCallBackListener;
import com.tormeria.http.HttpRequest;
import com.tormeria.http.HttpResult;
import com.tormeria.util.EncryptionUtil;
import com.tormeria.util.Log;
import com.tormeria.util.ToastUtil;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;

import java.util.HashMap;
import java.util.Map;

/**
 * @Des 登录页
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText editPhone, editPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setToolbarTitle("登录");
        editPhone = (EditText) findViewById(R.id.login_phone);
        editPwd = (EditText) findViewById(R.id.login_pwd);
        editPhone.setText(UserDataCache.getInstance().getAccount());
        findViewById(R.id.login).setOnClickListener(this);
        findViewById(R.id.register).setOnClickListener(this);
        findViewById(R.id.recharge).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login:
                String phone = editPhone.getText().toString().trim();
                String pwd = editPwd.getText().toString().trim();
                // Trimmed values are checked, so a field holding only spaces counts as empty.
                if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(pwd)) {
                    ToastUtil.show("请填写手机号码和密码。");
                } else {
                    // The dialog is closed in doLogin's callback when the context is a
                    // BaseActivity.
                    showProgressDialog("正在登录中...");
                    doLogin(this, phone, pwd);
                }
                break;
            case R.id.register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.recharge:
                startActivity(new Intent(this, RechargeActivity.class));
                break;
        }
    }

    /**
     * 登录：1 成功进入主页，2 账号未绑定手机去认证，其它提示服务器消息
     */
    public static void doLogin(final Context context, final String phone, final String pwd) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        // A 32-character password is sent unchanged; any other length is encoded first, so a
        // 6-character password is encoded while a 32-character one goes out as typed.
        params.put("pwd", pwd.length() == 32 ? pwd : EncryptionUtil.md5Encode(pwd));
        HttpRequest.getInstance().post("/api/login", params, new HttpCallBackListener<String>() {
            @Override
            public void onBack(HttpResult<String> httpResult) {
                // Only a BaseActivity has a progress dialog to close; other contexts skip this
                // step.
                if (context instanceof BaseActivity)
                    ((BaseActivity) context).cancelProgressDialog();
                if (httpResult.code == 1) {
                    UserDataCache.getInstance().setAccount(phone);
                    // The password is cached as it was passed in, not in its encoded form.
                    UserDataCache.getInstance().setPassword(pwd);
                    // The user info is stored as the response text and read back as a
                    // UserLoginInfo on the next line.
                    UserDataCache.getInstance().setUserInfo(httpResult.text);
                    UserLoginInfo info = UserDataCache.getInstance().getUserInfo();
                    AppConfigInfo.Sip sip = AppCache.getInstance().getAppConfigInfo().sip;
                    // SIP registration is refreshed only when the cached app config has a sip
                    // section; a reg value of 1 means register.
                    if (sip != null)
                        LinphoneHelper.refreshRegisterInfo(sip.domain, sip.expires, sip.reg == 1);
                    // The IM credentials come from the login response. The IM outcome only loads
                    // groups and conversations or logs a warning, and it does not hold up opening
                    // the main screen.
                    EMClient.getInstance().login(info.im.communicateId, info.im.password, new EMCallBack() {
                        @Override
                        public void onSuccess() {
                            EMClient.getInstance().groupManager().loadAllGroups();
                            EMClient.getInstance().chatManager().loadAllConversations();
                        }

                        @Override
                        public void onError(int code, String msg) {
                            Log.w("im login: " + code + " " + msg);
                        }

                        @Override
                        public void onProgress(int progress, String status) {
                        }
                    });
                    Intent intent = new Intent(context, MainActivity.class);
                    // NEW_TASK allows starting from a non-activity context, and CLEAR_TASK removes
                    // the login screen and any earlier screens from the task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                } else if (httpResult.code == 2) {
                    UserDataCache.getInstance().setPassword(pwd);
                    // Code 2 carries the user record in the text field, parsed here for the phone
                    // and id that validation needs.
                    doCheckCode(JSON.parseObject(httpResult.text, UserLoginInfo.class), context);
                } else {
                    ToastUtil.show(httpResult.msg);
                }
            }
        });
    }

    /**
     * 去验证手机号
     */
    public static void doCheckCode(UserLoginInfo info, Context context) {
        Intent intent = new Intent(context, ValidateActivity.class);
        intent.putExtra("phone", info.user.phone);
        intent.putExtra("userId", info.user.id);
        context.startActivity(intent);
    }
}
