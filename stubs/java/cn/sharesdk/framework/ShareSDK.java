/*
 * Stand-in for ShareSDK's entry point (cn.sharesdk.framework.ShareSDK), a social share service not served here.
 * Sharing goes through the system share chooser (see OnekeyShare), which needs no set-up.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static void initSDK(Context context) {
    }
}
