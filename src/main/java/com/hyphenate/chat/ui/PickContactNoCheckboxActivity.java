/*
 * Base screen that shows DemoHelper's contacts in a plain list and passes a tap's position to
 * onListItemClick. That method is empty here, so a tap has an effect only in a subclass that
 * overrides it.
 */
package com.hyphenate.chat.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.tormeria.BaseAdapter;
import com.tormeria.R;
import com.tormeria.activity.BaseActivity;
import com.hyphenate.chat.DemoHelper;
import com.hyphenate.easeui.domain.EaseUser;

import java.util.ArrayList;

/**
 * 选择联系人（无复选框），点一项交给 onListItemClick。
 */
public class PickContactNoCheckboxActivity extends BaseActivity {

    protected ContactAdapter contactAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.em_activity_list);
        setToolbarTitle("选择联系人");
        ListView listView = (ListView) findViewById(R.id.list);
        // The map's values are copied once, so contacts added later appear only when the screen is
        // recreated; the order follows the map's iteration, not the names.
        contactAdapter = new ContactAdapter(this, new ArrayList<EaseUser>(DemoHelper.getInstance().getContactList().values()));
        listView.setAdapter(contactAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(position);
            }
        });
    }

    /**
     * position indexes contactAdapter's list, the copy taken in onCreate.
     */
    protected void onListItemClick(int position) {
    }

    protected static class ContactAdapter extends BaseAdapter<EaseUser> {

        public ContactAdapter(Context context, java.util.List<EaseUser> list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // simple_list_item_1's root is a TextView, which is why the row can be cast to one
                // below; recycled views are reused as they are.
                view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            EaseUser user = getItem(position);
            ((TextView) view).setText(TextUtils.isEmpty(user.getNick()) ? user.getUsername() : user.getNick());
            return view;
        }
    }
}
