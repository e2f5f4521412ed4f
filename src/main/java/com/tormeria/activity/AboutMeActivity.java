/*
 * About screen that reuses the image-and-text layout and shows the app name and, on a second line,
 * the version code, both read from AppInfoUtil.
 */
package com.tormeria.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.tormeria.R;
import com.tormeria.util.AppInfoUtil;

/**
 * 关于我们
 */
public class AboutMeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_text);
        setToolbarTitle("关于我们");
        ((TextView) findViewById(R.id.text)).setText(AppInfoUtil.getInstance().getAppName() + "\n版本 " + AppInfoUtil.getInstance().getVersionCode());
    }
}
