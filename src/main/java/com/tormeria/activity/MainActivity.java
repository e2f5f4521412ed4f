/*
 * Main screen with three tabs over one content container. showTab hides the current fragment, then
 * either creates the target on first use or shows it again, commits at once and recolours the tab
 * labels. A static instance lets other code reach the screen, for example to hide the tab bar.
 * Tapping the dial tab again toggles its keypad, and back is passed to the web tabs first.
 */
package com.tormeria.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.tormeria.R;
import com.hyphenate.chat.parse.ParseManager;

/**
 * 主页：拨号、商城、我的 三个标签
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static MainActivity instance;
    private View tabBar;
    private TextView[] tabs;
    /**
     * Filled lazily: index 0 is dial, 1 is shop and 2 is my. Each fragment is added once and
     * afterwards only hidden or shown.
     */
    private Fragment[] fragments = new Fragment[3];
    /**
     * Holds -1 until the first showTab, so the first call hides nothing.
     */
    private int current = -1;

    public static MainActivity instance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        tabBar = findViewById(R.id.tab_bar);
        tabs = new TextView[]{(TextView) findViewById(R.id.tab_call), (TextView) findViewById(R.id.tab_shop), (TextView) findViewById(R.id.tab_my)};
        for (TextView tab : tabs) {
            tab.setOnClickListener(this);
        }
        showTab(0);
        // The IM user is logged in by now (log-in or a start that skips it): fetch the own profile.
        ParseManager.getInstance().asyncGetCurrentUserInfo(null);
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] != v) continue;
            if (i == 0 && current == 0) {
                // 再点拨号：显示或隐藏键盘
                ((CallFragment) fragments[0]).showOrhideDia();
            } else {
                showTab(i);
            }
        }
    }

    private void showTab(int index) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (current >= 0) ft.hide(fragments[current]);
        if (fragments[index] == null) {
            fragments[index] = index == 0 ? new CallFragment() : index == 1 ? new ShopFragment() : new MyFragment();
            ft.add(R.id.main_content, fragments[index]);
        } else {
            ft.show(fragments[index]);
        }
        // commitNow applies the transaction before returning, so the new fragment is attached by
        // the time current changes.
        ft.commitNow();
        for (int i = 0; i < tabs.length; i++) {
            // The selected tab uses the main_bg colour and the others a fixed opaque grey.
            tabs[i].setTextColor(i == index ? getResources().getColor(R.color.main_bg) : 0xff888888);
        }
        current = index;
    }

    public void hideTabBar(boolean hide) {
        tabBar.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // 网页标签先在网页里后退
        if (fragments[current] instanceof ShopFragment) {
            ((ShopFragment) fragments[current]).onBackPressed();
        } else if (fragments[current] instanceof MyFragment) {
            ((MyFragment) fragments[current]).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points here, so a newer MainActivity created before this one is
        // destroyed keeps its reference.
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
