/*
 * Tests for splash routing with config caching, a forced update, log-out by permission-protected
 * broadcast and from settings, the runtime-permission callback, toolbar back arrows and the main
 * tabs. The splash helper stubs the three start-up requests, starts SplashActivity and advances
 * the looper past its delay. Tests then follow the chain of started screens with next, which
 * consumes them in order.
 */
package com.tormeria.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.tormeria.R;
import com.tormeria.activity.redpackage.SendRedPackageActivity;
import com.tormeria.activity.redpackage.UserScoreTransferActivity;
import com.tormeria.data.bean.CallLogInfo;
import com.tormeria.data.cache.AppCache;
import com.tormeria.data.cache.UserDataCache;
import com.tormeria.util.PrefersUtil;
import com.hyphenate.chat.ui.BlacklistActivity;
import com.hyphenate.chat.ui.ChatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Splash routing, log-out, runtime permissions and the main tabs. */
public class SessionTest extends ScreenTestBase {
    final Application app = RuntimeEnvironment.getApplication();

    SplashActivity splash(String version) throws Exception {
        // Registers every start-up reply before the activity is created, because the splash sends
        // these requests as it starts.
        replies.put("/api/init", "{\"code\":1,\"data\":{\"ad_config\":{},\"share\":{},\"sip\":{\"domain\":\"sip.test\",\"reg\":1},\"service_phone\":\"400\"}}");
        replies.put("/api/version/info", "{\"code\":1,\"data\":" + version + "}");
        // The index reply is Base64 of the JSON (flag 0 is Base64.DEFAULT). The key must match the
        // request path exactly, double slash included.
        replies.put("//mapi/index.php", Base64.encodeToString("{\"indexs\":[{\"name\":\"商城\"}]}".getBytes(), 0));
        SplashActivity a = Robolectric.setupActivity(SplashActivity.class);
        // The version request must carry a sign parameter.
        assertTrue(answer("/api/version/info").getBody().readUtf8().contains("sign="));
        // Advances the main looper 3 s so the splash's delayed routing runs.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return a;
    }

    @Test
    public void splashCachesConfigAndRoutes() throws Exception {
        // With version 1 the splash routes on; with version 99 and forced set, the next test
        // expects it to stay.
        View view = splash("{\"version\":1}").getWindow().getDecorView();
        next(GuideActivity.class); // first run
        click(Robolectric.setupActivity(GuideActivity.class), R.id.guide_start);
        next(LoginActivity.class);
        assertEquals("400", AppCache.getInstance().getAppConfigInfo().service_phone);
        // Config and indexs are expected to be persisted in preferences, the indexs value decoded
        // from Base64.
        assertTrue(PrefersUtil.getSingle().getStrValue("app_config", "").contains("sip.test"));
        assertTrue(PrefersUtil.getSingle().getStrValue("indexs", "").contains("商城"));

        replies.put("/api/login", "{\"code\":1," + LOGIN + "}");
        LoginActivity.doLogin(app, "13800000000", "123456");
        answer("/api/login");
        next(MainActivity.class);
        // The splash's decor view serves only as the view argument for the call.
        LinphoneHelper.call(view, "13900000000", null); // SIP registered at log-in: no callback screen
        next(null);
        assertEquals("正在网络呼叫 13900000000", toast());
        // A second splash after log-in skips the guide and login and goes straight to
        // MainActivity.
        splash("{\"version\":1}");
        next(MainActivity.class);
    }

    @Test
    public void forcedUpdateHoldsTheSplash() throws Exception {
        splash("{\"version\":99,\"downloadUrl\":\"http://x.example/a.apk\",\"forced\":\"1\"}");
        // No screen is started; only the update dialog shows.
        next(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logoutByBroadcastAndSettings() {
        UserDataCache.getInstance().setAccount("13800000000");
        BaseActivity a = Robolectric.setupActivity(RechargeActivity.class);
        // Without the receiver permission this broadcast must not log out, so the account is
        // unchanged.
        app.sendBroadcast(new Intent("com.tormeria.logout"));
        idle();
        assertEquals("13800000000", UserDataCache.getInstance().getAccount()); // not from just any app
        app.sendBroadcast(new Intent("com.tormeria.logout"), "com.tormeria.permission.LOGOUT");
        idle();
        loggedOut(a);
        UserDataCache.getInstance().setAccount("13800000000");
        a = Robolectric.setupActivity(SettingActivity.class);
        click(a, R.id.logout);
        loggedOut(a);
    }

    static void loggedOut(BaseActivity a) {
        // assertEquals on the whole flag set means the login Intent carries exactly NEW_TASK |
        // CLEAR_TASK and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next(LoginActivity.class).getFlags());
        assertEquals("", UserDataCache.getInstance().getAccount());
        assertTrue(a.isFinishing());
    }

    @Test
    public void requestPermission() {
        RechargeActivity a = Robolectric.setupActivity(RechargeActivity.class);
        final int[] runs = {0};
        BaseActivity.PermissionCallBack callBack = new BaseActivity.PermissionCallBack() {
            public void onSuccess() {
                runs[0]++;
            }
        };
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // With the permission already granted, the callback runs at once, synchronously.
        a.requestPermission("", Manifest.permission.CALL_PHONE, callBack);
        assertEquals(1, runs[0]);
        String[] audio = {Manifest.permission.RECORD_AUDIO};
        // Without it, a rationale dialog comes first. OK sends the system request, but the
        // callback waits for the result.
        a.requestPermission("需要录音权限", audio[0], callBack);
        clickDialogOk();
        assertEquals(audio[0], shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, runs[0]);
        // Request code 1 with a granted result runs the callback a second time: runs goes from 1
        // to 2.
        a.onRequestPermissionsResult(1, audio, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, runs[0]);
    }

    @Test
    public void toolbarsCarryABackArrowThatGoesBack() {
        // One Intent carries every extra any of the listed screens reads.
        Intent extras = new Intent().putExtra("userId", "bob").putExtra("to", "bob").putExtra("info", new CallLogInfo());
        Class<?>[] screens = {CallSettingActivity.class, HistoryDetailActivity.class, RechargeActivity.class, RegisterActivity.class, ValidateActivity.class,
                SendRedPackageActivity.class, UserScoreTransferActivity.class, ChatActivity.class, BlacklistActivity.class};
        for (Class<?> screen : screens) {
            Activity a = Robolectric.buildActivity(screen.asSubclass(Activity.class), extras).setup().get();
            ViewGroup toolbar = a.findViewById(R.id.toolbar);
            // Clicks every ImageButton in the toolbar, such as the navigation arrow. The screen's
            // simple name is the failure message.
            for (int i = 0; i < toolbar.getChildCount(); i++) if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
            assertTrue(screen.getSimpleName(), a.isFinishing());
        }
    }

    @Test
    public void mainTabs() {
        UserDataCache.getInstance().setUserInfo("{" + LOGIN + "}");
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        View bar = a.findViewById(R.id.tab_bar), history = a.findViewById(R.id.history_list);
        // CallFragment.editText is static. Typing digits hides the tab bar and clearing them shows
        // it again.
        CallFragment.editText.setText("138");
        assertEquals(View.GONE, bar.getVisibility());
        CallFragment.editText.setText("");
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Clicking the call tab while it is already showing must toggle the history list's
        // visibility.
        int keypad = history.getVisibility();
        click(a, R.id.tab_call);
        assertNotEquals(keypad, history.getVisibility());

        click(a, R.id.tab_shop);
        // Index 1 is the shop tab and index 2 the my tab, following the order the fragment manager
        // holds them in.
        Fragment shop = a.getSupportFragmentManager().getFragments().get(1);
        assertTrue(shop instanceof ShopFragment && shop.isVisible());
        ViewGroup content = (ViewGroup) shop.getView().findViewById(R.id.content);
        WebView web = null;
        for (int i = 0; i < content.getChildCount(); i++) if (content.getChildAt(i) instanceof WebView) web = (WebView) content.getChildAt(i);
        // Two history entries give the WebView somewhere to go back to, so Back must call goBack
        // once instead of finishing.
        shadowOf(web).pushEntryToHistory("http://www.mall.example/");
        shadowOf(web).pushEntryToHistory("http://www.mall.example/item");
        a.onBackPressed();
        assertTrue(shadowOf(web).getGoBackInvocations() == 1 && !a.isFinishing());
        click(a, R.id.tab_my);
        assertTrue(shop.isHidden() && a.getSupportFragmentManager().getFragments().get(2).isVisible());
        click(a, R.id.tab_call);
        // With the call tab showing, Back finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
