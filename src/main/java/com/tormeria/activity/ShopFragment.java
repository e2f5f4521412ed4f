package com.tormeria.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.tormeria.BaseFragment;
import com.tormeria.R;
import com.tormeria.data.cache.UserDataCache;
import com.tormeria.util.AppInfoUtil;
import com.tormeria.util.TenpayHelper;
import com.tormeria.util.ToastUtil;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.DemoHelper;
import com.hyphenate.chat.ui.ChatActivity;
import com.hyphenate.easeui.domain.EaseUser;
import com.just.library.AgentWeb;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopFragment extends BaseFragment {

    private static final String APP_CACAHE_DIRNAME = "/webcache";
    private LinearLayout content;
    private AgentWeb mAgentWeb;
    private static final String TAG = "WebViewActivity";
    public static final String KEY_URL = "url";
    public static final String KEY_TITLE = "title";
    /**
     * This starts as the built entry URL and is then replaced by each http link the page navigates
     * to, so refresh reloads the latest page.
     */
    private String webUrl;
    private String webTitle;
    /**
     * The receiver is created with the fragment, registered in onViewCreated and unregistered in
     * onDestroyView.
     */
    private WxPayBroadcastReceiver wxPayBroadcastReceiver = new WxPayBroadcastReceiver();
    /**
     * The map is empty until a page carries a valid share tag, and after that it holds exactly
     * four keys. Later tags overwrite the values, and nothing here clears them.
     */
    private HashMap<String, String> shareMap = new HashMap<>();
    //识别H5分享tag
    private Pattern shareTagPattern = Pattern.compile("ecall_share:.*:ecall_share");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The context field is set to the host activity; the link, share and payment code below
        // all use it.
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_shop, null);
        return view;
    }

    @SuppressLint("AddJavascriptInterface")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The user id is sent twice, under user_id and ecall_user_id. Cached user info must be
        // loaded before this view is created.
        webUrl = "https://www.mall.example//mapi/index.php?ctl=ecall_client&act=doSiteUrl&user_id=" + UserDataCache.getInstance().getUserInfo().user.id + "&ecall_user_id=" + UserDataCache.getInstance().getUserInfo().user.id +
                "&ecall_user_name=" + UserDataCache.getInstance().getUserInfo().user.phone +
                "&ecall_user_pwd=" + UserDataCache.getInstance().getMD5Password() +
                "&module=index";
        content = (LinearLayout) view.findViewById(R.id.content);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle("商城");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAgentWeb.getWebCreator().get().goBack();
            }
        });
        // The WebView is attached to the content layout at full size, uses the default progress
        // indicator and the client below, and starts loading webUrl.
        mAgentWeb = AgentWeb.with(this)
                .setAgentWebParent(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .setWebViewClient(new MyWebViewClient())
                .createAgentWeb()
                .ready()
                .go(webUrl);
        // " app/ecall" is appended to the default user agent, so each request from this WebView
        // carries that marker.
        mAgentWeb.getAgentWebSettings().getWebSettings().setUserAgentString(mAgentWeb.getAgentWebSettings().getWebSettings().getUserAgentString() + " app/ecall");
        // The bridge is exposed to page scripts as window.chaoshihui_app, the name that the script
        // injected in onPageFinished calls.
        mAgentWeb.getWebCreator().get().addJavascriptInterface(new InJavaScriptLocalObj(), "chaoshihui_app");
        view.findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This reloads the last http URL recorded in webUrl, not necessarily the entry
                // URL.
                mAgentWeb.getWebCreator().get().loadUrl(webUrl);
            }
        });
        view.findViewById(R.id.btnSetting).setVisibility(View.GONE);

        // The receiver is registered on the host activity, so it must be unregistered from that
        // same activity in onDestroyView.
        getActivity().registerReceiver(wxPayBroadcastReceiver, new IntentFilter("wxpay_success"));
    }

    @Override
    public void onPause() {
        // Lifecycle events are forwarded to AgentWeb so the WebView pauses and resumes along with
        // the fragment.
        mAgentWeb.getWebLifeCycle().onPause();
        super.onPause();

    }

    @Override
    public void onResume() {
        mAgentWeb.getWebLifeCycle().onResume();

        super.onResume();
    }

    @Override
    public void onDestroyView() {
        mAgentWeb.getWebLifeCycle().onDestroy();
        super.onDestroyView();
        getActivity().unregisterReceiver(wxPayBroadcastReceiver);
    }

    /**
     * This is not an Android override, so the host activity must call it. With no web history it
     * does nothing.
     */
    public void onBackPressed() {
        if (mAgentWeb.getWebCreator().get().canGoBack()) {
            mAgentWeb.getWebCreator().get().goBack();
        }
    }


    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean isConsume = false;
            // Only links that contain a colon and do not start with "http" are handled here.
            // Because "https" also starts with "http", both web schemes fall to the else branch
            // and load normally.
            if (url.contains(":") && !url.startsWith("http")) {
                if (url.startsWith("ecall://wxpay/")) {
                    String[] array = url.replace("ecall://wxpay/", "").split("/");
                    if (array == null || array.length < 7) {
                        ToastUtil.show("微信支付参数错误。");
                    } else {
                        TenpayHelper tenpayHelper = new TenpayHelper(context, array[0]);
                        tenpayHelper.requestTenPay(array);
                    }
                    isConsume = true;
                } else if (url.startsWith("ecall://toim/")) {
                    final String[] array = url.replace("ecall://toim/", "").split("/");
                    if (array == null || array.length == 0) {
                        ToastUtil.show("参数错误。");
                        isConsume = true;
                    } else {
                        // The profile is fetched first, and the chat opens only in the success
                        // callback. That callback runs after this method has already returned
                        // true.
                        DemoHelper.getInstance().getUserProfileManager().asyncGetUserInfo(array[0], new EMValueCallBack<EaseUser>() {
                            @Override
                            public void onSuccess(EaseUser easeUser) {
                                Intent intent = new Intent(context, ChatActivity.class);
                                intent.putExtra("userId", array[0]);
                                intent.putExtra("chatType", 1);
                                startActivity(intent);
                            }

                            @Override
                            public void onError(int i, String s) {
                                ToastUtil.show("获取用户信息失败。");
                            }
                        });
                        isConsume = true;
                    }
                } else if (url.startsWith("ecall://to_share/")) {
                    synchronized (shareMap) {
                        // The bridge only ever fills all four keys together, so the size is either
                        // 0 or 4. Without a tag the link is consumed silently.
                        if (shareMap.size() == 4) {
                            showShare(shareMap.get("title"), shareMap.get("content"), shareMap.get("imageUrl"), shareMap.get("webUrl"));
                        }
                    }
                    isConsume = true;
                } else {
                    //非http开始的要看有无其它APP要处理（如支付宝）
                    Uri uri = Uri.parse(url);
                    // resolveActivity is checked first because startActivity throws
                    // ActivityNotFoundException when no app handles the scheme.
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        ToastUtil.show("未找到客户端。");
                    }
                    isConsume = true;
                }
            } else {
                // Returning false lets the WebView load http and https links itself, and the URL
                // is kept for the refresh button.
                webUrl = url;
            }
            return isConsume;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // After every page the script passes the html element's innerHTML, wrapped in head
            // tags, to showSource through the bridge.
            view.loadUrl("javascript:window.chaoshihui_app.showSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            super.onPageFinished(view, url);
        }
    }

    private void showShare(String title, String des, String imgStr, String shareUrl) {

        // The SDK is initialised each time the share panel is built.
        ShareSDK.initSDK(context);
        OnekeyShare oks = new OnekeyShare();

        oks.disableSSOWhenAuthorize();

        oks.setTitle(title);
        // The same link is used as the title link, the content URL and the site URL, and the site
        // name is the app name.
        oks.setTitleUrl(shareUrl);
        // 分享文本，有链接时附在描述后
        oks.setText(TextUtils.isEmpty(shareUrl) ? des : des + " " + shareUrl);
        oks.setImagePath(imgStr);

        oks.setUrl(shareUrl);
        oks.setSite(AppInfoUtil.getInstance().getAppName());
        oks.setSiteUrl(shareUrl);

        // 启动分享GUI
        oks.show(context);
    }

    public final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            // Without DOTALL, ".*" is greedy only within one line. For
            // "ecall_share:T|D|I|U:ecall_share", stripping the markers and splitting on "|" gives
            // [T, D, I, U].
            Matcher matcher = shareTagPattern.matcher(html);
            if (matcher.find()) {
                String shareTag = matcher.group();
                String[] array = shareTag.replace("ecall_share:", "").replace(":ecall_share", "").split("\\|");
                // Only a tag with exactly four fields updates the map; any other count leaves the
                // previous values as they were.
                if (array.length == 4) {
                    synchronized (shareMap) {
                        shareMap.put("title", array[0]);
                        shareMap.put("content", array[1]);
                        shareMap.put("imageUrl", array[2]);
                        shareMap.put("webUrl", array[3]);
                    }
                }
            }
        }
    }

    class WxPayBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only this action, so a payment-success broadcast takes the page to
            // the shop home page.
            if ("wxpay_success".equals(intent.getAction())) {
                mAgentWeb.getWebCreator().get().loadUrl("https://www.mall.example/wap/index.php");
            }
        }
    }
}
