package com.tormeria.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tormeria.R;
import com.tormeria.data.cache.AppCache;
import com.tormeria.data.cache.UserDataCache;
import com.tormeria.util.PrefersUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Splash routing, log-out, runtime permissions and the main tabs. */
public class SessionTest extends ScreenTestBase {
    final Application app = RuntimeEnvironment.getApplication();

    void splashReplies(String version) {
        replies.put("/api/init", "{\"code\":1,\"data\":{\"ad_config\":{\"led\":\"hi\",\"dial\":[],\"welcome\":[]},\"share\":{},"
                + "\"sip\":{\"domain\":\"sip.test\",\"expires\":60,\"reg\":1},\"service_phone\":\"4001234567\"}}");
        replies.put("/api/version/info", "{\"code\":1,\"data\":" + version + "}");
        replies.put("//mapi/index.php", Base64.encodeToString("{\"indexs\":[{\"name\":\"商城\"}]}".getBytes(), Base64.NO_WRAP));
    }

    void waitSplash() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void splashCachesConfigAndRoutesToLoginOrToMainWhenLoggedIn() throws Exception {
        splashReplies("{\"version\":1,\"forced\":\"0\"}");
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertTrue(answer("/api/init").getBody().readUtf8().contains("sign="));
        assertEquals("4001234567", AppCache.getInstance().getAppConfigInfo().service_phone);
        assertTrue(PrefersUtil.getSingle().getStrValue("app_config", "").contains("sip.test"));
        assertTrue(PrefersUtil.getSingle().getStrValue("indexs", "").contains("商城"));
        waitSplash();
        next(LoginActivity.class);
        assertTrue(splash.isFinishing());

        replies.put("/api/login", "{\"code\":1," + LOGIN + "}");
        LoginActivity.doLogin(app, "13800000000", "123456");
        answer("/api/login");
        next(MainActivity.class);
        splash = Robolectric.setupActivity(SplashActivity.class);
        answer("/api/init");
        waitSplash();
        next(MainActivity.class);
        // registered at the config's SIP domain: a call goes out over SIP, not through the callback screen
        LinphoneHelper.call(splash.getWindow().getDecorView(), "13900000000", null);
        next(null);
        assertEquals("正在网络呼叫 13900000000", toast());
    }

    @Test
    public void forcedUpdateHoldsTheSplashOnThePrompt() throws Exception {
        splashReplies("{\"version\":99,\"downloadUrl\":\"http://x.example/a.apk\",\"forced\":\"1\",\"description\":\"新版本\"}");
        Robolectric.setupActivity(SplashActivity.class);
        answer("/api/version/info");
        waitSplash();
        next(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logoutBroadcastAndSettingsEndAtLoginWithAccountCleared() {
        UserDataCache.getInstance().setAccount("13800000000");
        BaseActivity a = Robolectric.setupActivity(RechargeActivity.class);
        app.sendBroadcast(new Intent("com.tormeria.logout"));
        shadowOf(Looper.getMainLooper()).idle();
        assertLoggedOut(a);
        UserDataCache.getInstance().setAccount("13800000000");
        a = Robolectric.setupActivity(SettingActivity.class);
        click(a, R.id.logout);
        assertLoggedOut(a);
    }

    static void assertLoggedOut(BaseActivity a) {
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next(LoginActivity.class).getFlags());
        assertEquals("", UserDataCache.getInstance().getAccount());
        assertTrue(a.isFinishing());
    }

    @Test
    public void requestPermissionRunsCallbackWhenGrantedElsePromptsFirst() {
        RechargeActivity a = Robolectric.setupActivity(RechargeActivity.class);
        final int[] runs = {0};
        BaseActivity.PermissionCallBack callBack = new BaseActivity.PermissionCallBack() {
            @Override
            public void onSuccess() {
                runs[0]++;
            }
        };
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        a.requestPermission("需要拨号权限", Manifest.permission.CALL_PHONE, callBack);
        assertEquals(1, runs[0]);

        String[] audio = {Manifest.permission.RECORD_AUDIO};
        a.requestPermission("需要录音权限", audio[0], callBack);
        assertEquals(1, runs[0]);
        clickDialogOk();
        assertArrayEquals(audio, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        a.onRequestPermissionsResult(1, audio, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, runs[0]);
    }

    @Test
    public void mainTabsSwitchHideTheBarWhileDialingAndBackGoesThroughWebHistory() {
        UserDataCache.getInstance().setUserInfo("{" + LOGIN + "}");
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        View bar = a.findViewById(R.id.tab_bar);
        CallFragment.editText.setText("138");
        assertEquals(View.GONE, bar.getVisibility());
        CallFragment.editText.setText("");
        assertEquals(View.VISIBLE, bar.getVisibility());
        View history = a.findViewById(R.id.history_list);
        int before = history.getVisibility();
        click(a, R.id.tab_call);
        assertNotEquals(before, history.getVisibility());

        click(a, R.id.tab_shop);
        Fragment shop = a.getSupportFragmentManager().getFragments().get(1);
        assertTrue(shop instanceof ShopFragment && shop.isVisible());
        WebView web = webView(shop.getView());
        String home = web.getUrl();
        web.loadUrl("http://www.mall.example/item");
        a.onBackPressed();
        assertEquals(home, web.getUrl());
        assertFalse(a.isFinishing());

        click(a, R.id.tab_my);
        assertFalse(shop.isVisible());
        assertTrue(a.getSupportFragmentManager().getFragments().get(2) instanceof MyFragment);
        click(a, R.id.tab_call);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
