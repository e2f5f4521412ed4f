/*
 * Binds a phone number to a user through an SMS code, then logs in. The phone and user id come
 * from the launching intent. Tapping the resend text checks the number and posts a bind request;
 * on success it starts a 60-second countdown that locks the resend text and the phone field.
 * Submitting posts the kept phone, the user id and the entered code, and on success logs in with
 * that phone and the cached password.
 */
package com.tormeria.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tormeria.R;
import com.tormeria.data.cache.UserDataCache;
import com.tormeria.http.HttpCallBackListener;
import com.tormeria.http.HttpRequest;
import com.tormeria.http.HttpResult;
import com.tormeria.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class ValidateActivity extends BaseActivity implements View.OnClickListener {

    private EditText editPhone, editText;
    private TextView text, relayRequestCode, errLable;
    private Button button_sure;
    private String phone, uid;

    /**
     * Seconds left in the resend countdown; it is reset to 60 when it reaches zero.
     */
    private int timeCount = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate);
        setToolbarTitle("账户认证");
        Intent intent = getIntent();
        phone = intent.getStringExtra("phone");
        uid = intent.getStringExtra("userId");
        initView();
    }

    /**
     * Each message lowers the counter and reschedules itself one second later. Starting from 60,
     * the label shows 59 at once, and 59 seconds later the count reaches zero and both fields are
     * unlocked again.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            timeCount--;
            if (timeCount == 0) {
                relayRequestCode.setEnabled(true);
                editPhone.setEnabled(true);
                timeCount = 60;
                relayRequestCode.setText("重新获取");
            } else {
                relayRequestCode.setText(String.format("重新获取(%s)", timeCount));
                mHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    /**
     * Sends the first tick immediately and locks the resend text and the phone field until the
     * countdown ends.
     */
    private void isCountdown() {

        mHandler.sendEmptyMessage(0);
        relayRequestCode.setEnabled(false);
        editPhone.setEnabled(false);
    }

    private void initView() {
        editPhone = (EditText) findViewById(R.id.edit_phone);
        if (!TextUtils.isEmpty(phone))
            editPhone.setText(phone);
        editText = (EditText) findViewById(R.id.edit_validate);
        text = (TextView) findViewById(R.id.text);
        relayRequestCode = (TextView) findViewById(R.id.relayCode);
        relayRequestCode.setOnClickListener(this);
        errLable = (TextView) findViewById(R.id.err_lable);
        findViewById(R.id.submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.submit:
                // The code must be 2 to 6 characters after trimming: "1234" is submitted, while
                // "1" gets the length message.
                String code = editText.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    ToastUtil.show("请输入验证码。");
                } else if (code.length() < 2 || code.length() > 6) {
                    ToastUtil.show("请输入2-6位的验证码。");
                } else {
                    submitCode(code);
                }
                break;
            case R.id.relayCode:
                String phone = editPhone.getText().toString();
                // Accepts 11 digits that start with 1 followed by 3, 5, 7 or 8, for example
                // 13812345678.
                if (!TextUtils.isEmpty(phone) && phone.matches("^[1][3578][0-9]{9}$")) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("userId", uid);
                    params.put("phone", phone);
                    params.put("mode", "0");
                    showProgressDialog("更新中...");
                    HttpRequest.getInstance().post("/api/bind", params, new HttpCallBackListener() {
                        @Override
                        public void onBack(HttpResult httpResult) {
                            cancelProgressDialog();
                            if (httpResult.code == 1) {
                                ValidateActivity.this.phone = phone; // submitted with the code sent to it
                                isCountdown();
                            }
                            // The server message is shown whether or not the request succeeded.
                            errLable.setText(httpResult.msg);
                        }
                    });
                } else {
                    ToastUtil.show("请输入正确的手机号码.");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending countdown ticks so that none of them update views after the activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Sends the phone field, which holds the intent value or the last number that was sent a code,
     * not the current text of the edit box.
     */
    private void submitCode(String code) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("userId", uid);
        params.put("code", code);
        HttpRequest.getInstance().post("/api/submitBind", params, new HttpCallBackListener() {
            @Override
            public void onBack(HttpResult httpResult) {
                if (httpResult.code == 1) {
                    showProgressDialog("正在登录中......");
                    LoginActivity.doLogin(ValidateActivity.this, phone, UserDataCache.getInstance().getPassword());
                } else
                    ToastUtil.show(httpResult.msg);
            }
        });
    }

}
