/*
 * Call-log list adapter. It reuses recycled rows, finds the name and time views through the shared
 * ViewHolder cache, and fills them from the CallLogInfo at each position.
 */
package com.tormeria.activity.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormeria.BaseAdapter;
import com.tormeria.R;
import com.tormeria.data.bean.CallLogInfo;
import com.tormeria.util.DateUtil;

import java.util.Date;

/**
 * 通话记录列表
 */
public class CallHistoryAdapter extends BaseAdapter<CallLogInfo> {

    public CallHistoryAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_call_history, null);
        }
        CallLogInfo info = list.get(position);
        TextView name = ViewHolder.getViewID(convertView, R.id.tv_name);
        TextView time = ViewHolder.getViewID(convertView, R.id.tv_time);
        // Falls back to the number when the name is null or empty.
        name.setText(TextUtils.isEmpty(info.name) ? info.number : info.name);
        // Shows only month, day and time; the year is left out in the list.
        time.setText(DateUtil.date2Str(new Date(info.date), "MM-dd HH:mm"));
        return convertView;
    }
}
