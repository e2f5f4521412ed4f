/*
 * Hosts MoreFragment in the content root. The fragment is added only on a fresh start, because
 * after recreation the fragment manager restores it.
 */
package com.tormeria.activity;

import android.os.Bundle;

/**
 * 更多：MoreFragment 的容器，工具栏在 fragment 的布局里
 */
public class MoreActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MoreFragment()).commit();
        }
    }
}
