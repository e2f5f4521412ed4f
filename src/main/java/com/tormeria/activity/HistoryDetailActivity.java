/*
 * Call-log detail screen that takes a CallLogInfo from the info extra and shows its name, its
 * number, and its start time together with the duration in seconds.
 */
package com.tormeria.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.tormeria.R;
import com.tormeria.data.bean.CallLogInfo;
import com.tormeria.util.DateUtil;

import java.util.Date;

/**
 * 通话记录详情
 */
public class HistoryDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail);
        setToolbarTitle("通话详情");
        // The extra must be present, since its fields are read without a null check; info.date is
        // taken as milliseconds since the epoch.
        CallLogInfo info = (CallLogInfo) getIntent().getSerializableExtra("info");
        ((TextView) findViewById(R.id.tv_name)).setText(info.name);
        ((TextView) findViewById(R.id.tv_number)).setText(info.number);
        ((TextView) findViewById(R.id.tv_time)).setText(DateUtil.date2Str(new Date(info.date), "yyyy-MM-dd HH:mm") + "  " + info.duration + "秒");
    }
}
