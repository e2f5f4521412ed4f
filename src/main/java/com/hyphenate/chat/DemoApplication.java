package com.hyphenate.chat;

import com.tormeria.BaseApplication;

/**
 * Application base that starts the chat part.
 */
public class DemoApplication extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        DemoHelper.getInstance().init(this);
    }
}
