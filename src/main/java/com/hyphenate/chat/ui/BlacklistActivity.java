/*
 * Lists the IM client's blacklisted user names. A tap removes that user from the blacklist through
 * the contact manager and then from the list. The adapter works on a copy of the names, so the
 * list changes only through adapter.remove.
 */
package com.hyphenate.chat.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tormeria.R;
import com.tormeria.activity.BaseActivity;
import com.tormeria.util.ToastUtil;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;

/**
 * 黑名单：点一项移出黑名单。
 */
public class BlacklistActivity extends BaseActivity {

    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.em_activity_list);
        setToolbarTitle("黑名单");
        ListView listView = (ListView) findViewById(R.id.list);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                new ArrayList<String>(EMClient.getInstance().contactManager().getBlackListUsernames()));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String username = adapter.getItem(position);
                try {
                    EMClient.getInstance().contactManager().removeUserFromBlackList(username);
                    // The row is removed only after the call succeeds; on HyphenateException it
                    // stays and the failure toast shows.
                    adapter.remove(username);
                    ToastUtil.show("已移出黑名单");
                } catch (HyphenateException e) {
                    ToastUtil.show("移出失败");
                }
            }
        });
    }
}
