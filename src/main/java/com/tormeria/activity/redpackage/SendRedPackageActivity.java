/*
 * Collects a red-packet amount, packet count, optional greeting and payment password, checks them,
 * and posts them to the server's createPresent action. On success it returns the new packet's id
 * to the calling activity and closes. onCreate reads the recipient and type from the launching
 * intent, wires up the inputs, and installs the click handler that gates sendRedpackage. The
 * server reply arrives as Base64 text and is decoded to JSON before its status is checked.
 * Identity fields for the request come from the shared UserDataCache, so its user info must
 * already be present.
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
import com.tormeria.util.ToastUtil;

import java.util.HashMap;

public class SendRedPackageActivity extends BaseActivity {

    /**
     * Input fields bound in onCreate; count is filled with 1 and its row is hidden when type is 1.
     */
    private EditText money, count, remarks, password;
    /**
     * Recipient from the intent extra "to"; it is echoed back unchanged in the success result.
     */
    private String to;
    /**
     * Packet type from the intent, 1 when the extra is absent; only the value 1 changes the form.
     */
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_red_package);
        money = (EditText) findViewById(R.id.money);
        count = (EditText) findViewById(R.id.count);
        remarks = (EditText) findViewById(R.id.remarks);
        password = (EditText) findViewById(R.id.password);
        final TextView tv = (TextView) findViewById(R.id.money1);
        // Mirrors the raw amount text into the money1 label after every edit, including when the
        // field is cleared.
        money.addTextChangedListener(new TextWatcher() {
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
        to = getIntent().getStringExtra("to");
        type = getIntent().getIntExtra("type", 1);
        // Checked before the title and listeners are set, so a launch without a recipient closes
        // at once and sets up nothing.
        if (TextUtils.isEmpty(to)) {
            finish();
            return;
        }
        setToolbarTitle("发红包");
        // Single-recipient packet: exactly one packet, count input hidden
        if (type == 1) {
            count.setText("1");
            findViewById(R.id.llpackageCount).setVisibility(View.INVISIBLE);
        }

        findViewById(R.id.bt_card_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String m = money.getText().toString();
                String c = count.getText().toString();
                String s = remarks.getText().toString();
                String p = password.getText().toString();
                // Checks run in this order and only the first failing one shows a toast; nothing
                // is sent until all of them pass.
                if (TextUtils.isEmpty(m)) {
                    ToastUtil.show("请输入红包积分");
                } else if (TextUtils.isEmpty(c)) {
                    ToastUtil.show("请输入红包个数");
                } else if (TextUtils.isEmpty(p)) {
                    ToastUtil.show("请输入密码");
                } else if (Integer.valueOf(m) < Integer.valueOf(c)) {
                    ToastUtil.show("一个红包最少1积分");
                } else {
                    // The greeting is optional; a blank one is replaced by a fixed default before
                    // sending, and that default is what the caller gets back.
                    if (TextUtils.isEmpty(s)) {
                        s = "恭喜发财，大吉大利";
                    }
                    sendRedpackage(c, m, p, s);
                }
            }
        });
    }

    /**
     * Builds the form for createPresent: the user id goes out twice, as user_id and ecall_user_id,
     * together with the cached phone and the value of getMD5Password().
     */
    private void sendRedpackage(String count, String score, String password, final String remarks) {
        String url = "https://www.mall.example//mapi/index.php?ctl=ecall_client&act=createPresent";

        HashMap<String, String> ps = new HashMap<>();
        ps.put("user_id", UserDataCache.getInstance().getUserInfo().user.id);
        ps.put("score", score);
        ps.put("number", count);
        ps.put("check_pwd", password);
        ps.put("memo", remarks);
        ps.put("ecall_user_id", UserDataCache.getInstance().getUserInfo().user.id);
        ps.put("ecall_user_name", UserDataCache.getInstance().getUserInfo().user.phone);
        ps.put("ecall_user_pwd", UserDataCache.getInstance().getMD5Password());
        HttpRequest.getInstance().simplePost(url, ps, new HttpCallBackListener<String>() {
            @Override
            public void onBack(HttpResult<String> httpResult) {
                String text = httpResult.text;
                // An empty response body is ignored, with no toast and the screen left open.
                if (!TextUtils.isEmpty(text)) {
                    // The body is Base64 text that wraps a JSON object, so it is decoded before
                    // any field is read.
                    JSONObject json = JSONObject.parseObject(new String(Base64.decode(httpResult.text, Base64.DEFAULT)));
                    // Any status other than the string "1" counts as failure, and the server's
                    // info text is shown as is.
                    if (!"1".equals(json.getString("status"))) {
                        ToastUtil.show(json.getString("info"));
                        return;
                    }
                    JSONObject jsonObject = json.getJSONObject("present_info");
                    // Success also needs a non-empty present_info.id; the caller receives that id
                    // along with the greeting, the recipient and the type "group".
                    if (jsonObject.containsKey("id") && !TextUtils.isEmpty(jsonObject.getString("id"))) {
                        Intent data = new Intent();
                        data.putExtra("money_greeting", remarks);
                        data.putExtra("ID", jsonObject.getString("id"));
                        data.putExtra("money_receiver_id", to);
                        data.putExtra("red_packet_type", "group");
                        setResult(RESULT_OK, data);
                        finish();
                    } else {
                        ToastUtil.show("发红包失败");
                    }
                }
            }
        });
    }
}
