package com.tormeria.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tormeria.R;
import com.tormeria.data.cache.UserDataCache;
import com.hyphenate.chat.ui.ChatActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web page screen and the shop / my tabs: page set-up, menu and reload, JS log-in, and the page links. */
public class WebScreensTest extends ScreenTestBase {
    static final String SHARE = "<p>ecall_share:标题|内容|http://img.example/s.png|http://www.shop.example/s:ecall_share</p>";

    @Before
    public void logIn() {
        UserDataCache.getInstance().setUserInfo("{" + LOGIN + "}");
    }

    static WebView web(View root) {
        ViewGroup content = (ViewGroup) root.findViewById(R.id.content);
        return (WebView) content.getChildAt(content.getChildCount() - 1);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void webPageFillsInTheUserThenMenuAndJsLoginWork() throws Exception {
        WebViewActivity empty = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", "")).create().get();
        assertEquals("URL不能为空。", toast());
        assertTrue(empty.isFinishing());

        Intent intent = new Intent().putExtra("title", "活动").putExtra("url", "http://www.shop.example/a?u=${id}&p=${phone}");
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        String url = "http://www.shop.example/a?u=7&p=13800000000";
        WebView web = web(a.getWindow().getDecorView());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals("活动", ((TextView) a.findViewById(R.id.title)).getText().toString());

        click(a, R.id.menu);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.cancel).performClick();
        assertFalse(menu.isShowing());
        click(a, R.id.menu);
        menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.toBrowser).performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
        web.loadUrl("http://www.shop.example/other");
        menu.getContentView().findViewById(R.id.refresh).performClick();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertFalse(menu.isShowing());

        replies.put("/api/login", "{\"code\":1," + LOGIN + "}");
        ((WebViewActivity.InJavaScriptLocalObj) shadowOf(web).getJavascriptInterface("chaoshihui_app")).UserLogin("13800000000", "123456");
        idle();
        assertTrue(answer("/api/login").getBody().readUtf8().contains("phone=13800000000"));
        next(MainActivity.class);
    }

    @Test
    public void shopAndMyTabsLoadTheirPagesReloadAndMyOpensMore() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        click(a, R.id.tab_shop);
        click(a, R.id.tab_my);
        List<Fragment> tabs = a.getSupportFragmentManager().getFragments();
        String[] hosts = {"http://www.mall.example//mapi/", "http://www.shop.example//mapi/"};
        for (int i = 0; i < 2; i++) {
            View view = tabs.get(i + 1).getView();
            WebView web = web(view);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith(hosts[i]) && url.contains("&ecall_user_id=7&ecall_user_name=13800000000&"));
            web.loadUrl("about:blank");
            view.findViewById(R.id.btnRefresh).performClick();
            assertEquals(url, shadowOf(web).getLastLoadedUrl());
        }
        assertEquals(View.GONE, tabs.get(1).getView().findViewById(R.id.btnSetting).getVisibility());
        tabs.get(2).getView().findViewById(R.id.btnSetting).performClick();
        next(MoreActivity.class);
    }

    @Test
    public void pageLinksAreHandledAlikeOnAllThreeScreens() throws Exception {
        Intent intent = new Intent().putExtra("title", "t").putExtra("url", "http://www.shop.example/a");
        links(web(Robolectric.buildActivity(WebViewActivity.class, intent).setup().get().getWindow().getDecorView()),
                "http://www.shop.example/wap/index.php");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        click(main, R.id.tab_shop);
        click(main, R.id.tab_my);
        List<Fragment> tabs = main.getSupportFragmentManager().getFragments();
        links(web(tabs.get(1).getView()), "http://www.mall.example/wap/index.php");
        links(web(tabs.get(2).getView()), "http://www.shop.example/wap/index.php");
    }

    private void links(WebView web, String shopPage) throws Exception {
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, "http://www.shop.example/b"));
        assertTrue(client.shouldOverrideUrlLoading(web, "ecall://wxpay/wx1/2/3"));
        assertEquals("微信支付参数错误。", toast());
        assertTrue(client.shouldOverrideUrlLoading(web, "ecall://wxpay/wx1/p/prepay/Sign=WXPay/nonce/1600000000/sign"));
        assertEquals("请先安装微信客户端。", toast());
        assertTrue(client.shouldOverrideUrlLoading(web, "alipays://pay?x=1"));
        assertEquals("未找到客户端。", toast());

        Object js = shadowOf(web).getJavascriptInterface("chaoshihui_app");
        js.getClass().getMethod("showSource", String.class).invoke(js, SHARE);
        assertTrue(client.shouldOverrideUrlLoading(web, "ecall://to_share/"));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("内容 http://www.shop.example/s", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("标题", send.getStringExtra(Intent.EXTRA_SUBJECT));

        replies.put("/api/friend/queryFriendInfo", "{\"code\":1,\"data\":[{\"username\":\"u9\",\"nick\":\"九\"}]}");
        assertTrue(client.shouldOverrideUrlLoading(web, "ecall://toim/u9"));
        assertTrue(answer("/api/friend/queryFriendInfo").getBody().readUtf8().contains("imIds=u9"));
        assertEquals("u9", next(ChatActivity.class).getStringExtra("userId"));
        replies.put("/api/friend/queryFriendInfo", "{\"code\":1,\"data\":[]}");
        client.shouldOverrideUrlLoading(web, "ecall://toim/u8");
        answer("/api/friend/queryFriendInfo");
        assertEquals("获取用户信息失败。", toast());
        next(null);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("wxpay_success"));
        idle();
        assertEquals(shopPage, shadowOf(web).getLastLoadedUrl());
    }
}
