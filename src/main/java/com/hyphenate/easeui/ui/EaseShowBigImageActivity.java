/*
 * Needs no layout: the ImageView built in code is the whole content view.
 */
package com.hyphenate.easeui.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * 全屏显示 extra "uri" 的大图，点一下关闭。
 */
public class EaseShowBigImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        // The extra is read as a Uri; when it is missing the view is left without an image.
        image.setImageURI(getIntent().getParcelableExtra("uri"));
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(image);
    }
}
