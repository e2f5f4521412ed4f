/*
 * Shows a red packet's details and the list of users who claimed it. onCreate reads the packet id
 * and calls openRedPacket, which posts the same user credentials as the claim request to a
 * separate server action and decodes the Base64 JSON reply. On status "1" the header is filled
 * from present_info and the present_log_infos array is bound to the list through
 * SimpleViewAdapter. Any other status shows the server's info text and closes the screen.
 */
package com.tormeria.activity.redpackage;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tormeria.BaseAdapter;
import com.tormeria.R;
import com.tormeria.activity.BaseActivity;
import com.tormeria.data.cache.UserDataCache;
import com.tormeria.http.HttpCallBackListener;
import com.tormeria.http.HttpRequest;
import com.tormeria.http.HttpResult;
import com.tormeria.util.ToastUtil;

import java.util.HashMap;

public class RedpackageHistoryActivity extends BaseActivity {

    private TextView back;
    private ImageView avatar;
    private TextView nick;
    private TextView remarks;
    private TextView des;
    private ListView listView;

    private String packageId;
    private LinearLayout l1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redpackage_history);
        // Only the packet id is read from the intent; the header is filled from the server reply.
        packageId = getIntent().getStringExtra("redpackageId");
        l1 = (LinearLayout) findViewById(R.id.l1);
        back = (TextView) findViewById(R.id.back);
        avatar = (ImageView) findViewById(R.id.avatar);
        nick = (TextView) findViewById(R.id.nick);
        remarks = (TextView) findViewById(R.id.remarks);
        des = (TextView) findViewById(R.id.des);
        listView = (ListView) findViewById(R.id.list);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back text acts like the system back button.
                onBackPressed();
            }
        });

        openRedPacket();
    }

    /**
     * Runs once from onCreate; the reply arrives through the callback, which updates the views.
     */
    public void openRedPacket() {
        String url = "https://www.shop.example//mapi/index.php?ctl=ecall_client&act=presentOpen";
        HashMap<String, String> ps = new HashMap<String, String>();
        ps.put("user_id", UserDataCache.getInstance().getUserInfo().user.id);
        ps.put("present_id", packageId);
        ps.put("ecall_user_id", UserDataCache.getInstance().getUserInfo().user.id);
        ps.put("ecall_user_name", UserDataCache.getInstance().getUserInfo().user.phone);
        ps.put("ecall_user_pwd", UserDataCache.getInstance().getMD5Password());
        HttpRequest.getInstance().simplePost(url, ps, new HttpCallBackListener<String>() {
            @Override
            public void onBack(HttpResult<String> httpResult) {
                String text = httpResult.text;
                // An empty reply leaves the views unchanged and shows nothing.
                if (!TextUtils.isEmpty(text)) {
                    JSONObject jsonObject = JSONObject.parseObject(new String(Base64.decode(httpResult.text, Base64.DEFAULT)));
                    if ("1".equals(jsonObject.getString("status"))) {
                        JSONObject presentInfo = jsonObject.getJSONObject("present_info");
                        String senderNickname = presentInfo.getString("user_name");
                        String memo = presentInfo.getString("memo");
                        String score = presentInfo.getString("score");
                        String number = presentInfo.getString("number");
                        nick.setText(senderNickname);
                        remarks.setText(memo);
                        // Summary line, e.g. number 5 and score 100 give 5个红包共100积分.
                        des.setText(number + "个红包" + "共" + score + "积分");
                        JSONArray array = jsonObject.getJSONArray("present_log_infos");
                        // The JSON array goes straight to the adapter, one row per claim record.
                        SimpleViewAdapter adapter = new SimpleViewAdapter(context, array);
                        listView.setAdapter(adapter);
                    } else {
                        ToastUtil.show(jsonObject.getString("info"));
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Binds each claim record, a JSONObject in the base adapter's list, to a row view.
     */
    public class SimpleViewAdapter extends com.tormeria.BaseAdapter {

        public SimpleViewAdapter(Context context, JSONArray list) {
            super(context, list);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row is reused with only its texts rewritten; new rows are inflated from
            // the contact item layout.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_redpackage_contact, null);
            }
            ImageView avatar = ViewHolder.getViewID(view, R.id.avatar);
            TextView nick = ViewHolder.getViewID(view, R.id.nick);
            TextView time = ViewHolder.getViewID(view, R.id.time);
            TextView money = ViewHolder.getViewID(view, R.id.money);
            JSONObject obj = (JSONObject) list.get(i);
            nick.setText(obj.getString("user_name"));
            // The score is shown with its unit, e.g. 20 becomes 20积分.
            money.setText(obj.getString("score") + "积分");
            time.setText(obj.getString("create_time_format"));

            return view;
        }
    }

}
