/*
 * First-run guide. Its start button records in the first_pref preferences that the first launch is
 * over, opens the login screen and finishes itself, so back does not return here.
 */
package com.tormeria.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tormeria.R;

/**
 * 功能引导页，之后进入登录页
 */
public class GuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        findViewById(R.id.guide_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSharedPreferences("first_pref", MODE_PRIVATE).edit().putBoolean("isFirstIn", false).apply();
                startActivity(new Intent(context, LoginActivity.class));
                finish();
            }
        });
    }
}
