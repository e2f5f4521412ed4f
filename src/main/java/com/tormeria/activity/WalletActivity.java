/*
 * Lists the user's wallet entries fetched from the server, with pull to refresh. onCreate sets up
 * the list, shows the refresh spinner and makes the first fetch. Every reply stops the spinner; on
 * success the adapter gets the new list, and the empty view is shown or hidden according to the
 * list size. Each row shows a fixed label, an icon chosen by entry type, and the balance.
 */
package com.tormeria.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tormeria.BaseAdapter;
import com.tormeria.R;
import com.tormeria.data.cache.UserDataCache;
import com.tormeria.http.HttpCallBackListener;
import com.tormeria.http.HttpRequest;
import com.tormeria.http.HttpResult;
import com.tormeria.util.ToastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WalletActivity extends BaseActivity {

    private ItemWalletAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        setToolbarTitle("我的钱包");
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeResources(R.color.main_bg, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                wallet();
            }
        });
        listView = (ListView) findViewById(R.id.listView);
        adapter = new ItemWalletAdapter(context);
        listView.setAdapter(adapter);

        // 手动调起刷新
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });
        wallet();
    }

    /**
     * Fetches the entries for the cached user id; it is called once at start and again on every
     * pull.
     */
    private void wallet() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", UserDataCache.getInstance().getUserInfo().user.id);
        HttpRequest.getInstance().post("/api/wallet", params, new HttpCallBackListener<WalletInfo>() {
            @Override
            public void onBack(HttpResult<WalletInfo> httpResult) {
                // The spinner stops on any reply, whether or not the request succeeded.
                swipeRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                    }
                });
                if (httpResult.code == 1) {
                    // The data is cast to a list. A null or empty list shows the empty view and is
                    // still handed to the adapter, which replaces the old rows.
                    List<WalletInfo> infoList = (List<WalletInfo>) httpResult.data;
                    if (infoList == null || infoList.size() == 0) {
                        findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.emptyView).setVisibility(View.GONE);
                    }
                    adapter.setList(infoList);
                    adapter.notifyDataSetChanged();
                } else
                    ToastUtil.show(httpResult.msg);
            }
        });
    }

    /**
     * Reuses row views: a row is inflated only when convertView is null, and its child views are
     * looked up once and kept in the tag.
     */
    private class ItemWalletAdapter extends BaseAdapter<WalletInfo> {

        public ItemWalletAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_wallet, null);
                convertView.setTag(new ViewHolder(convertView));
            }
            initializeViews(getItem(position), (ViewHolder) convertView.getTag());
            return convertView;
        }

        /**
         * Entries whose smType equals the recharge label get the pay icon; all others get the
         * free-time icon. The balance is prefixed with the yuan sign, so 12.5 shows as ￥12.5. The
         * money and time views are hidden but keep their space.
         */
        private void initializeViews(WalletInfo object, ViewHolder holder) {
            int res = R.drawable.ic_free_time;
            if ("充值金额".equals(object.smType))
                res = R.drawable.ic_pay_time;
            holder.icon.setImageResource(res);
            holder.title.setText("积分");
            holder.expired.setText("￥" + object.balance);
            holder.money.setVisibility(View.INVISIBLE);
            holder.time.setVisibility(View.INVISIBLE);
        }

        protected class ViewHolder {
            private ImageView icon;
            private TextView title, money, time, expired;

            public ViewHolder(View view) {
                icon = (ImageView) view.findViewById(R.id.icon);
                title = (TextView) view.findViewById(R.id.title);
                money = (TextView) view.findViewById(R.id.money);
                time = (TextView) view.findViewById(R.id.time);
                expired = (TextView) view.findViewById(R.id.expired);
            }
        }
    }


    /**
     * Holds the parsed wallet fields; only smType and balance are read in this screen.
     */
    public static class WalletInfo {
        public int id;
        public String userId, smId, smName, times, title, smType, smCalltypelist, expireTime, oper, createTime;
        public float balance, smRate;
        public int smStartTime, smEndTime;
    }

}
