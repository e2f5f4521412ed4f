/*
 * Call settings screen that edits one value, the area code kept in AppCache. It loads the stored
 * value into the field and saves the trimmed text when save is tapped.
 */
package com.tormeria.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.tormeria.R;
import com.tormeria.data.cache.AppCache;
import com.tormeria.util.ToastUtil;

/**
 * 通话设置：区号（回拨时加在7、8位号码前）
 */
public class CallSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_setting);
        setToolbarTitle("通话设置");
        final EditText areaCode = (EditText) findViewById(R.id.areaCode);
        areaCode.setText(AppCache.getInstance().getAreaCode());
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming means a blank entry is saved as an empty string rather than as spaces,
                // and the screen closes right after saving.
                AppCache.getInstance().setAreaCode(areaCode.getText().toString().trim());
                ToastUtil.show("保存成功");
                finish();
            }
        });
    }
}
