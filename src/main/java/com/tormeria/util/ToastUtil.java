/*
 * Shows short toasts through the application context, from text or a string resource id.
 */
package com.tormeria.util;

import android.widget.Toast;

import com.tormeria.BaseApplication;

public class ToastUtil {

    public static void show(String msg) {
        Toast.makeText(BaseApplication.appContext, msg, Toast.LENGTH_SHORT).show();
    }

    public static void show(int resId) {
        show(BaseApplication.appContext.getString(resId));
    }
}
