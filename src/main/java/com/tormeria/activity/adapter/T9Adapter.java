/*
 * Dial-pad contact search. assignment sets the full contact list. The filter keeps contacts whose
 * number contains the typed digits, or whose name, mapped letter by letter to keypad digits,
 * contains them, and the matches replace the shown list. Only the filtered list is displayed, so
 * nothing shows until a filter has run.
 */
package com.tormeria.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.tormeria.BaseAdapter;
import com.tormeria.R;
import com.tormeria.data.bean.ContactInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 拨号盘T9搜索：号码包含输入的数字，或姓名字母在键盘上对应输入的数字
 */
public class T9Adapter extends BaseAdapter<ContactInfo> implements Filterable {
    // a-z 在拨号键盘上的数字
    private static final String KEYS = "22233344455566677778889999";
    /**
     * Source for filtering; assignment replaces this reference and does not refresh the shown
     * rows.
     */
    private List<ContactInfo> allList = new ArrayList<>();

    public T9Adapter(Context context) {
        super(context, new ArrayList<ContactInfo>());
    }

    public void assignment(List<ContactInfo> list) {
        allList = list;
    }

    private static String toKeys(String name) {
        StringBuilder sb = new StringBuilder();
        // Characters outside a to z, such as digits, spaces or Chinese characters, are dropped, so
        // Bob Li gives 26254; a null name becomes the text null and maps to 6855.
        for (char c : String.valueOf(name).toLowerCase().toCharArray()) {
            if (c >= 'a' && c <= 'z') {
                sb.append(KEYS.charAt(c - 'a'));
            }
        }
        return sb.toString();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence s) {
                // An empty constraint matches every contact, since every string contains the empty
                // string.
                String key = String.valueOf(s);
                List<ContactInfo> result = new ArrayList<>();
                for (ContactInfo info : allList) {
                    if (String.valueOf(info.number).contains(key) || toKeys(info.name).contains(key)) {
                        result.add(info);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = result;
                results.count = result.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence s, FilterResults results) {
                // publishResults runs on the UI thread, where the list swap and the refresh
                // belong.
                setList((List<ContactInfo>) results.values);
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_t9, null);
        }
        ContactInfo info = list.get(position);
        ((TextView) ViewHolder.getViewID(convertView, R.id.TvName)).setText(info.name);
        ((TextView) ViewHolder.getViewID(convertView, R.id.TvNumAddr)).setText(info.number);
        return convertView;
    }
}
