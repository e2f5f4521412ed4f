/*
 * Background service that sets a static instance on create and clears it on destroy, so
 * getInstance is null whenever the service is not running; binding is refused.
 */
package com.tormeria;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 后台常驻服务；启动页据此区分冷启动与热启动。
 */
public class MainService extends Service {
    private static MainService instance;

    public static MainService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
