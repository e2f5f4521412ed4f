/*
 * Hosts an AgentWeb WebView that loads a user-center page, with the cached user id, phone and MD5
 * password in its query string. After each page finishes loading, an injected script sends the
 * page HTML to the chaoshihui_app bridge, which pulls share data into shareMap. URLs with a
 * non-http scheme are intercepted in MyWebViewClient and handled as WeChat pay, chat, share, or a
 * hand-off to another app. A broadcast receiver reloads a shop page after a pay-success broadcast.
 * Its registration in onViewCreated is paired with unregistration in onDestroyView.
 */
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

public class MyFragment extends BaseFragment { // 我的
    private static final String TAG = "WebViewActivity";
    private static final String APP_CACAHE_DIRNAME = "/webcache"; // WebView缓存目录
    private LinearLayout content;
    private AgentWeb mAgentWeb;
    private String webTitle;
    /**
     * The last http(s) URL that passed through shouldOverrideUrlLoading; the refresh button
     * reloads it.
     */
    private String webUrl;
    private WxPayBroadcastReceiver wxPayBroadcastReceiver = new WxPayBroadcastReceiver();
    /**
     * Written by the JavaScript bridge, which WebView calls on a background thread, and read on
     * the UI thread, so every access synchronizes on the map.
     */
    private HashMap<String, String> shareMap = new HashMap<>();
    /**
     * The greedy .* matches from the first opening marker to the last closing one on the same
     * line, since . does not cross newlines. For example, "x ecall_share:T|C|I|U:ecall_share y"
     * matches, and the stripped payload is "T|C|I|U".
     */
    private Pattern sharePattern = Pattern.compile("ecall_share:.*:ecall_share");
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();
        return inflater.inflate(R.layout.fragment_shop, null);
    }

    @Override
    @SuppressLint("AddJavascriptInterface")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle("我的");
        // Steps back in the web history instead of closing the screen; on the first page goBack
        // does nothing.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAgentWeb.getWebCreator().get().goBack();
            }
        });

        // The query string carries the user id twice, the phone as user name, and the cached MD5
        // password, all read from UserDataCache.
        webUrl = "https://www.shop.example//mapi/index.php?ctl=ecall_client&act=doSiteUrl&user_id="+UserDataCache.getInstance().getUserInfo().user.id+"&ecall_user_id="+UserDataCache.getInstance().getUserInfo().user.id+"&ecall_user_name="+UserDataCache.getInstance().getUserInfo().user.phone+"&ecall_user_pwd="+UserDataCache.getInstance().getMD5Password()+"&module=index&controller=user_center&action=index";


        content = (LinearLayout) view.findViewById(R.id.content);

        // Attaches the WebView to the content layout at full size and starts loading webUrl
        // immediately.
        mAgentWeb = AgentWeb.with(this)
                .setAgentWebParent(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))//添加进父控件 (必须)
                .useDefaultIndicator()
                .setWebViewClient(new MyWebViewClient())
                .createAgentWeb()
                .ready().go(webUrl);
        // Appends " app/ecall" to the existing user agent; this runs after go(webUrl) has been
        // called.
        mAgentWeb.getAgentWebSettings().getWebSettings().setUserAgentString(mAgentWeb.getAgentWebSettings().getWebSettings().getUserAgentString()+" app/ecall");
        // The bridge name must match the window.chaoshihui_app call injected in onPageFinished.
        mAgentWeb.getWebCreator().get().addJavascriptInterface(new InJavaScriptLocalObj(), "chaoshihui_app");

        view.findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the last http URL that was navigated to, which may differ from the
                // initial user-center URL.
                mAgentWeb.getWebCreator().get().loadUrl(webUrl);
            }
        });

        view.findViewById(R.id.btnSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, MoreActivity.class);
                startActivity(intent);

            }
        });

        // Registered on the host activity; onDestroyView unregisters it, so the two calls must
        // stay paired.
        getActivity().registerReceiver(wxPayBroadcastReceiver,new IntentFilter("wxpay_success"));
    }

    @Override
    public void onPause() {
        // Forwards pause to AgentWeb's lifecycle before the fragment's own pause.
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
        // Destroys the web view first, then unregisters the pay receiver registered in
        // onViewCreated.
        mAgentWeb.getWebLifeCycle().onDestroy();
        super.onDestroyView();
        getActivity().unregisterReceiver(wxPayBroadcastReceiver);
    }

    /**
     * Fragment has no back callback, so this runs only when something calls it. It steps back only
     * when history exists and otherwise does nothing.
     */
    public void onBackPressed() {
        if (mAgentWeb.getWebCreator().get().canGoBack()) {
            mAgentWeb.getWebCreator().get().goBack();
        }
    }

    /**
     * Opens the ShareSDK one-key share sheet, with SSO authorization disabled. The text is des
     * plus the URL when one is given: des "Sale" and url "u" give "Sale u". imgStr is passed as an
     * image path.
     */
    private void showShare(String title, String des, String imgStr, String shareUrl) {
        ShareSDK.initSDK(context);
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        // title标题
        oks.setTitle(title);
        // titleUrl是标题的网络链接
        oks.setTitleUrl(shareUrl);
        // text是分享文本
        oks.setText(!TextUtils.isEmpty(shareUrl) ? des + " " + shareUrl : des);
        oks.setImagePath(imgStr);
        oks.setUrl(shareUrl);
        // site是分享此内容的网站名称
        oks.setSite(AppInfoUtil.getInstance().getAppName());
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl(shareUrl);
        // 启动分享GUI
        oks.show(context);
    }

    /**
     * JavaScript bridge object; its methods are exposed to the page as window.chaoshihui_app.
     */
    public final class InJavaScriptLocalObj {

        /**
         * js调用此方法获取html数据
         */
        @JavascriptInterface
        public void showSource(String html) {
            Matcher m = sharePattern.matcher(html);
            if (m.find()) {
                // Strips both markers, then splits on a literal pipe (escaped because split takes
                // a regex). Exactly four fields are required, otherwise the previous share data is
                // kept. Because split drops trailing empties, "T|C|I|" yields 3 fields and is
                // ignored.
                String shareDataStr = m.group().replace("ecall_share:", "").replace(":ecall_share", "");
                String[] arr = shareDataStr.split("\\|");
                if (arr.length == 4) {
                    synchronized (shareMap) {
                        shareMap.put("title", arr[0]);
                        shareMap.put("content", arr[1]);
                        shareMap.put("imageUrl", arr[2]);
                        shareMap.put("webUrl", arr[3]);
                    }
                }

            }
        }
    }

    class WxPayBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if("wxpay_success".equals(intent.getAction())){
                // After a pay-success broadcast, replaces the current page with a fixed shop page.
                mAgentWeb.getWebCreator().get().loadUrl("https://www.shop.example/wap/index.php");
            }
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only URLs containing a colon and not starting with "http" are intercepted; http and
            // https fall to the else branch.
            if(url.contains(":")&&!url.startsWith("http")){

                if (url.startsWith("ecall://wxpay/")) {
                    // The remainder after the prefix is split into path segments. At least seven
                    // are needed: the first goes to TenpayHelper's constructor, and the whole
                    // array goes to requestTenPay.
                    String[] arr = url.replace("ecall://wxpay/", "").split("/");
                    if(arr==null||arr.length<7){
                        ToastUtil.show("微信支付参数错误。");
                    }else {
                        TenpayHelper tenpayHelper = new TenpayHelper(context, arr[0]);
                        tenpayHelper.requestTenPay(arr);
                    }
                    return true;
                }else if (url.startsWith("ecall://toim/")) {
                    // The first segment is the chat user id. The profile is fetched
                    // asynchronously, and the chat opens only if that fetch succeeds.
                    final String[] arr = url.replace("ecall://toim/", "").split("/");
                    if(arr==null||arr.length==0){
                        ToastUtil.show("参数错误。");
                    }else {
                        DemoHelper.getInstance().getUserProfileManager().asyncGetUserInfo(arr[0], new EMValueCallBack<EaseUser>() {
                            @Override
                            public void onSuccess(EaseUser easeUser) {
                                Intent intent = new Intent(context, ChatActivity.class);
                                intent.putExtra("userId", arr[0]);
                                // Passes chatType 1 along with the user id to ChatActivity.
                                intent.putExtra("chatType", 1);
                                startActivity(intent);
                            }
                            @Override
                            public void onError(int i, String s) {
                                ToastUtil.show("获取用户信息失败。");
                            }
                        });
                    }
                    return true;
                }else if (url.startsWith("ecall://to_share/")) {
                    synchronized (shareMap) {
                        // Shares only after a page has supplied all four keys; otherwise the tap
                        // is consumed and nothing happens.
                        if(shareMap.size()==4) {
                            showShare(shareMap.get("title"), shareMap.get("content"), shareMap.get("imageUrl"), shareMap.get("webUrl"));
                        }
                    }
                    return true;
                }else {
                    // Any other scheme is handed to an app through an implicit ACTION_VIEW intent,
                    // shown only if some activity resolves it, else a toast.
                    Uri uri = Uri.parse(url);
                    //跳转其他APP直接使用隐式Intent即可
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (intent.resolveActivity(context.getPackageManager()) != null) { //可以接收
                        startActivity(intent);
                    } else {

                        ToastUtil.show("未找到客户端。");
                    }
                    // Returning true stops the WebView from trying to load a scheme it cannot
                    // handle.
                    return true;
                }

            }else {
                // Remembers the http URL for the refresh button; returning false lets the WebView
                // load it.
                webUrl = url;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every page load, wrapping the html element's innerHTML in head tags and
            // passing it to showSource, so shareMap is refreshed for each new page.
            view.loadUrl("javascript:window.chaoshihui_app.showSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            super.onPageFinished(view, url);
        }
    }
}
