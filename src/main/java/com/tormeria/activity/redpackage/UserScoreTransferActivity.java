/*
 * Moves points to another account. It reads the target from the "phone" intent extra, takes an
 * amount, a password and an optional memo, and posts them to the doUserMoneyTransfer action. The
 * click handler only checks that the amount and password are non-empty before it calls
 * userScoreTransfer. The reply is Base64 text wrapping JSON. On status "1" the activity shows a
 * success toast, hands the amount, memo and a formatted send time back to its caller, and closes.
 */
package com.tormeria.activity.redpackage;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.tormeria.R;
import com.tormeria.activity.BaseActivity;
import com.tormeria.data.cache.UserDataCache;
import com.tormeria.http.HttpCallBackListener;
import com.tormeria.http.HttpRequest;
import com.tormeria.http.HttpResult;
import com.tormeria.util.DateUtil;
import com.tormeria.util.ToastUtil;

import java.util.Date;
import java.util.HashMap;

public class UserScoreTransferActivity extends BaseActivity {
    private EditText moneyEditText;
    private EditText passwordEditText;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_score_transfer);
        // Read once and captured by the click handler; it is not checked for emptiness and is sent
        // as it stands.
        final String phone = getIntent().getStringExtra("phone");
        setToolbarTitle("转账");
        moneyEditText = (EditText) findViewById(R.id.money);
        passwordEditText = (EditText) findViewById(R.id.password);
        final TextView tv = (TextView) findViewById(R.id.money1);
        // The memo is read when the button is tapped and may be empty; unlike the red-packet
        // screen, no default greeting is filled in.
        final TextView remarks = (TextView) findViewById(R.id.remarks);
        // Echoes the amount into the money1 label as it is typed.
        moneyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                tv.setText(s.toString());
            }
        });
        findViewById(R.id.transfer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String money = moneyEditText.getText().toString();
                String password = passwordEditText.getText().toString();
                // Only presence is checked; the amount stays text and is passed on without numeric
                // parsing or a minimum.
                if (TextUtils.isEmpty(money)) {
                    ToastUtil.show("请输入转账金额");
                } else if (TextUtils.isEmpty(password)){
                    ToastUtil.show("请输入转账密码");
                } else {
                    userScoreTransfer(phone, money, password, remarks.getText().toString());
                }
            }
        });
    }

    /**
     * toUserId carries the phone value from the intent and is sent as to_user_name; the identity
     * fields come from UserDataCache, as in the red-packet request.
     */
    private void userScoreTransfer(String toUserId, final String score, String password, final String remarks) {
        String url = "https://www.mall.example//mapi/index.php?ctl=ecall_client&act=doUserMoneyTransfer";

        HashMap<String, String> ps = new HashMap<>();
        ps.put("user_id", UserDataCache.getInstance().getUserInfo().user.id);
        ps.put("to_user_name", toUserId);
        ps.put("user_pwd", password);
        ps.put("money", score);
        ps.put("memo", remarks);
        ps.put("ecall_user_id", UserDataCache.getInstance().getUserInfo().user.id);
        ps.put("ecall_user_name", UserDataCache.getInstance().getUserInfo().user.phone);
        ps.put("ecall_user_pwd", UserDataCache.getInstance().getMD5Password());
        HttpRequest.getInstance().simplePost(url, ps, new HttpCallBackListener<String>() {
            @Override
            public void onBack(HttpResult<String> httpResult) {
                String text = httpResult.text;
                // An empty body leaves the screen open with no message.
                if (!TextUtils.isEmpty(text)) {
                    JSONObject json = JSONObject.parseObject(new String(Base64.decode(httpResult.text, Base64.DEFAULT)));
                    // A status other than "1" shows the server's info text and keeps the screen
                    // open so the user can retry.
                    if (!"1".equals(json.getString("status"))) {
                        ToastUtil.show(json.getString("info"));
                        return;
                    }
                    ToastUtil.show("转账成功。");
                    Intent data = new Intent();
                    data.putExtra("money_transfer_amount", score);
                    data.putExtra("money_greeting", remarks);
                    // The send time is stamped on the device when the reply arrives, not taken
                    // from the server, and is formatted with a month, day, hour and minute
                    // pattern.
                    data.putExtra("money_transfer_time", DateUtil.date2Str(new Date(), "MM月dd日 HH:mm"));
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
    }
}
