/*
 * Tests WebViewActivity and the shop and my tab fragments. They cover filling user placeholders
 * into the URL, the page menu, reloads, link interception by the WebViewClient and the
 * chaoshihui_app JavaScript bridge for log-in and sharing. The shared links helper runs the same
 * link, share, chat and payment-broadcast checks on each WebView. Each page passes the shop page
 * it should return to after the payment broadcast.
 */
package com.tormeria.activity;

import android.content.Intent;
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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/** The web page screen and the shop / my tabs. */
public class WebScreensTest extends ScreenTestBase {

    static WebView web(View root) {
        ViewGroup content = (ViewGroup) root.findViewById(R.id.content);
        // The WebView is taken to be the last child of R.id.content.
        return (WebView) content.getChildAt(content.getChildCount() - 1);
    }

    static Intent started() {
        // Unlike next, pops the next started Intent as is, without skipping or asserting.
        return shadowOf(getApplication()).getNextStartedActivity();
    }

    @Test
    public void webPageFillsInTheUserThenMenuLinksAndJsLoginWork() throws Exception {
        // Only create is run, since an empty URL toasts and finishes the activity at once.
        WebViewActivity empty = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", "")).create().get();
        assertEquals("URL不能为空。", toast());
        assertTrue(empty.isFinishing());

        UserDataCache.getInstance().setUserInfo("{" + LOGIN + "}");
        // ${id} and ${phone} are filled from the cached user: id 7 and phone 13800000000 give the
        // URL below.
        Intent intent = new Intent().putExtra("title", "活动").putExtra("url", "http://www.shop.example/a?u=${id}&p=${phone}");
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        String url = "http://www.shop.example/a?u=7&p=13800000000";
        WebView web = web(a.getWindow().getDecorView());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals("活动", ((TextView) a.findViewById(R.id.title)).getText().toString());

        click(a, R.id.menu);
        PopupWindow menu = shadowOf(getApplication()).getLatestPopupWindow();
        View items = menu.getContentView();
        items.findViewById(R.id.toBrowser).performClick();
        // Open-in-browser starts an Intent whose data is the filled URL.
        assertEquals(url, started().getDataString());
        items.findViewById(R.id.cancel).performClick();
        assertFalse(menu.isShowing());
        // Loading about:blank first proves that refresh reloads the filled URL rather than
        // repeating the last load.
        web.loadUrl("about:blank");
        items.findViewById(R.id.refresh).performClick();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        links(web, "https://www.shop.example/wap/index.php");

        replies.put("/api/login", "{\"code\":1," + LOGIN + "}");
        WebViewActivity.InJavaScriptLocalObj js = (WebViewActivity.InJavaScriptLocalObj) shadowOf(web).getJavascriptInterface("chaoshihui_app");
        web.loadUrl("http://other.example/"); // a site the page linked to may not log in
        // Had this login been sent, answer below would return it first, and the phone check on its
        // body would fail.
        js.UserLogin("13900000000", "1");
        ShadowLooper.idleMainLooper();
        web.loadUrl(url);
        js.UserLogin("13800000000", "123456");
        ShadowLooper.idleMainLooper();
        // The form body must carry the phone passed to UserLogin, and success opens MainActivity.
        assertTrue(answer("/api/login").getBody().readUtf8().contains("phone=13800000000"));
        next(MainActivity.class);
    }

    @Test
    public void shopAndMyTabsLoadTheirPagesReloadHandleLinksAndMyOpensMore() throws Exception {
        UserDataCache.getInstance().setUserInfo("{" + LOGIN + "}");
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // Clicking both tabs creates their fragments, which sit at indices 1 and 2.
        click(a, R.id.tab_shop);
        click(a, R.id.tab_my);
        List<Fragment> tabs = a.getSupportFragmentManager().getFragments();
        String[] hosts = {"https://www.mall.example/", "https://www.shop.example/"};
        for (int i = 0; i < 2; i++) {
            View view = tabs.get(i + 1).getView();
            WebView web = web(view);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith(hosts[i] + "/mapi/") && url.contains("&ecall_user_id=7&ecall_user_name=13800000000&"));
            web.loadUrl("about:blank");
            view.findViewById(R.id.btnRefresh).performClick();
            assertEquals(url, shadowOf(web).getLastLoadedUrl());
        }
        for (int i = 0; i < 2; i++) {
            links(web(tabs.get(i + 1).getView()), hosts[i] + "wap/index.php");
        }
        // Only the my tab shows the settings button, and it opens MoreActivity.
        assertEquals(View.GONE, tabs.get(1).getView().findViewById(R.id.btnSetting).getVisibility());
        tabs.get(2).getView().findViewById(R.id.btnSetting).performClick();
        next(MoreActivity.class);
    }

    private void links(WebView web, String shopPage) throws Exception {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An ordinary http link is left to the WebView (false); app schemes are handled and return
        // true.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://www.shop.example/b"));
        // Three path parts are too few for a payment and give the parameter error. Seven parts
        // pass that check and then hit the missing-client toast.
        assertTrue(client.shouldOverrideUrlLoading(web, "ecall://wxpay/1/2/3"));
        assertEquals("微信支付参数错误。", toast());
        assertTrue(client.shouldOverrideUrlLoading(web, "ecall://wxpay/1/2/3/4/5/6/7"));
        assertEquals("请先安装微信客户端。", toast());
        assertTrue(client.shouldOverrideUrlLoading(web, "alipays://x"));
        assertEquals("未找到客户端。", toast());

        Object js = shadowOf(web).getJavascriptInterface("chaoshihui_app");
        // showSource reads the text between the ecall_share markers as title|content|image|link.
        // The js object is invoked by reflection because its type is not visible here.
        js.getClass().getMethod("showSource", String.class).invoke(js, "<p>ecall_share:标题|内容|http://s.example/i.png|http://s.example/1:ecall_share</p>");
        assertTrue(client.shouldOverrideUrlLoading(web, "ecall://to_share/"));
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("内容 http://s.example/1", send.getStringExtra(Intent.EXTRA_TEXT));

        replies.put("/api/friend/queryFriendInfo", "{\"code\":1,\"data\":[{\"username\":\"u9\",\"nick\":\"九\"}]}");
        assertTrue(client.shouldOverrideUrlLoading(web, "ecall://toim/u9"));
        answer("/api/friend/queryFriendInfo");
        // A known IM id opens ChatActivity for it; an empty data array below gives the failure
        // toast instead.
        assertEquals("u9", next(ChatActivity.class).getStringExtra("userId"));
        replies.put("/api/friend/queryFriendInfo", "{\"code\":1,\"data\":[]}");
        client.shouldOverrideUrlLoading(web, "ecall://toim/u8");
        answer("/api/friend/queryFriendInfo");
        assertEquals("获取用户信息失败。", toast());

        // The payment-success broadcast must reload the page's shop page.
        getApplication().sendBroadcast(new Intent("wxpay_success"));
        ShadowLooper.idleMainLooper();
        assertEquals(shopPage, shadowOf(web).getLastLoadedUrl());
    }
}
