package com.tormeria.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.tormeria.R;
import com.tormeria.data.cache.UserDataCache;
import com.tormeria.util.AppInfoUtil;
import com.tormeria.util.Log;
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

/**
 * @desc 加载WebView页面的界面
 */
public class WebViewActivity extends BaseActivity {

    private static final String APP_CACAHE_DIRNAME = "/webcache";
    /**
     * Intent extra keys that callers use to pass the page title and address; the URL extra must be
     * non-empty or the screen closes at once.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_URL = "url";

    /**
     * Created in onCreate only after the URL check passes, so it is null only when the activity
     * finished early.
     */
    private AgentWeb mAgentWeb;
    private static final String TAG = "WebViewActivity";
    /**
     * Starting URL after placeholder substitution; the menu's browser and refresh actions and the
     * login host check all use this value, not the page currently shown.
     */
    private String webUrl;
    private String webTitle;
    private TextView textViewTitle;
    /**
     * Registered at the end of onCreate and unregistered in onDestroy under the same condition
     * that guarded its registration.
     */
    private WxPayBroadcastReceiver wxPayBroadcastReceiver = new WxPayBroadcastReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flag is added before the content view is set so the web page is drawn with
        // hardware acceleration.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        setToolbarTitle("");

        webUrl = getIntent().getExtras().getString(KEY_URL);
        webTitle = getIntent().getExtras().getString(KEY_TITLE);
        textViewTitle = (TextView) findViewById(R.id.title);
        textViewTitle.setText(webTitle);
        // An empty URL ends the screen before the web wrapper and the receiver are created, and
        // onDestroy relies on that.
        if (TextUtils.isEmpty(webUrl)) {
            ToastUtil.show("URL不能为空。");
            finish();
            return;
        }

        Log.d(TAG, "url = " + webUrl);

        // Placeholders are replaced literally wherever they occur, e.g. page?uid=${id} with id 42
        // becomes page?uid=42; a null field leaves its placeholder in place.
        if (UserDataCache.getInstance().getUserInfo().user.id != null) {
            webUrl = webUrl.replace("${id}", UserDataCache.getInstance().getUserInfo().user.id);
        }
        if (UserDataCache.getInstance().getUserInfo().user.phone != null) {
            webUrl = webUrl.replace("${phone}", UserDataCache.getInstance().getUserInfo().user.phone);
        }

        LinearLayout content = (LinearLayout) findViewById(R.id.content);
        // The wrapper fills the content layout, shows a progress indicator and uses the two client
        // classes below; go() starts loading webUrl.
        mAgentWeb = AgentWeb.with(this)
                .setAgentWebParent(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .defaultProgressBarColor()
                .setWebChromeClient(new MyWebChromeClient())
                .setWebViewClient(new MyWebViewClient())
                .setSecutityType(AgentWeb.SecurityType.strict)
                .createAgentWeb()
                .ready()
                .go(webUrl);
        // Appends " app/ecall" to the default user agent string, so every request from this
        // WebView carries that marker.
        mAgentWeb.getAgentWebSettings().getWebSettings().setUserAgentString(mAgentWeb.getAgentWebSettings().getWebSettings().getUserAgentString() + " app/ecall");
        // The bridge name must match window.chaoshihui_app used by the script injected in
        // onPageFinished.
        mAgentWeb.getWebCreator().get().addJavascriptInterface(new InJavaScriptLocalObj(), "chaoshihui_app");

        // The menu popup is anchored to the WebView itself.
        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu(mAgentWeb.getWebCreator().get());
            }
        });

        // Listens for the wxpay_success action so that a finished payment sends the page back to
        // the shop.
        registerReceiver(wxPayBroadcastReceiver, new IntentFilter("wxpay_success"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The wrapper gets the key first, for example to step back in page history; only keys it
        // does not handle reach the default handling.
        if (mAgentWeb.handleKeyEvent(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // The web lifecycle follows the activity's: paused here, resumed in onResume and destroyed
        // in onDestroy.
        mAgentWeb.getWebLifeCycle().onPause();
        super.onPause();

    }

    @Override
    protected void onResume() {
        mAgentWeb.getWebLifeCycle().onResume();
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go back to the wrapper so that a file chooser opened by the page can deliver the
        // picked file.
        mAgentWeb.uploadFileResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // mAgentWeb is null when the activity finished early because of an empty URL
        if (mAgentWeb != null) {
            mAgentWeb.getWebLifeCycle().onDestroy();
        }
        super.onDestroy();
        // The receiver was registered only on the path that also created mAgentWeb, so the same
        // null check decides whether to unregister it.
        if (mAgentWeb != null) {
            unregisterReceiver(wxPayBroadcastReceiver);
        }
    }

    /**
     * Opens the link in whichever app handles ACTION_VIEW for it; a failure to parse or start,
     * such as no matching app, is caught and shown as a toast instead of crashing.
     */
    public static void startBrowser(Context context, String link) {
        try {
            Uri uri = Uri.parse(link);
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            ToastUtil.show("没有找到浏览器打开。");
            e.printStackTrace();
        }
    }

    private void showMenu(View parent) {
        final Context context = parent.getContext();
        View contentView = LayoutInflater.from(context).inflate(R.layout.layout_menu_webview, null);

        // Full-width, content-height popup shown at the bottom of the window; it is focusable so
        // it takes focus while open.
        final PopupWindow menuWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        menuWindow.setFocusable(true); // 设置PopupWindow可获得焦点
        menuWindow.update();
        menuWindow.setBackgroundDrawable(context.getResources().getDrawable(R.color.transparent));
        menuWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);// 设置layout在PopupWindow中显示的位置
        contentView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuWindow.dismiss();
            }
        });
        contentView.findViewById(R.id.toBrowser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens webUrl in an external app; this action leaves the popup open.
                startBrowser(context, webUrl);
            }
        });
        contentView.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads the starting URL rather than the current page, then closes the popup.
                mAgentWeb.getWebCreator().get().loadUrl(webUrl);
                menuWindow.dismiss();
            }
        });
    }

    private class MyWebChromeClient extends WebChromeClient {

    }

    /**
     * Created while the activity is constructed on the main thread, so posted work runs there;
     * bridge calls from the page arrive on another thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Share data parsed from the last page that carried a share marker; it is written from the
     * bridge thread and read in shouldOverrideUrlLoading, hence the locks on it.
     */
    private HashMap<String, String> shareMap = new HashMap<>();

    /**
     * A greedy match without DOTALL: on one line it spans from the first ecall_share: to the last
     * :ecall_share.
     */
    private Pattern sharePattern = Pattern.compile("ecall_share:.*:ecall_share");

    public final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            // Example: markup containing ecall_share:T|C|img|page:ecall_share gives data
            // T|C|img|page, which splits into four parts stored as title, content, imageUrl and
            // webUrl; any other part count leaves the map unchanged.
            Matcher m = sharePattern.matcher(html);
            if (m.find()) {
                String group = m.group();
                String data = group.replace("ecall_share:", "").replace(":ecall_share", "");
                String[] array = data.split("\\|");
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

        @JavascriptInterface
        public void UserLogin(final String phone, final String pwd) {
            Log.d("login", phone);

            // The work moves to the main thread because the WebView's current URL must be read
            // there.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a page on the host the app opened may log it in, not a site it links to
                    if (TextUtils.equals(Uri.parse(webUrl).getHost(), Uri.parse(String.valueOf(mAgentWeb.getWebCreator().get().getUrl())).getHost())) {
                        LoginActivity.doLogin(context, phone, pwd);
                    }
                }
            });
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Sends the markup of the whole html element, wrapped in head tags, to showSource each
            // time a page finishes loading.
            view.loadUrl("javascript:window.chaoshihui_app.showSource('<head>'"
                    + "+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Custom schemes are handled natively and return true so the WebView does not load
            // them; links starting with http return false and load in place.
            if (url.contains(":") && !url.startsWith("http")) {
                if (url.startsWith("ecall://wxpay/")) {
                    String data = url.replace("ecall://wxpay/", "");

                    String[] array = data.split("/");
                    if (array != null && array.length >= 7) {
                        TenpayHelper tenpayHelper = new TenpayHelper(WebViewActivity.this, array[0]);
                        tenpayHelper.requestTenPay(array);
                    } else {
                        ToastUtil.show("微信支付参数错误。");
                    }
                    return true;
                } else if (url.startsWith("ecall://toim/")) {
                    final String data = url.replace("ecall://toim/", "");

                    final String[] array = data.split("/");
                    if (array != null && array.length != 0) {
                        // array[0] is the chat peer's id; the chat screen opens only after that
                        // user's profile is fetched successfully.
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
                    } else {
                        ToastUtil.show("参数错误。");
                    }
                    return true;
                } else if (url.startsWith("ecall://to_share/")) {
                    synchronized (shareMap) {
                        // Sharing opens only once showSource has stored all four values; otherwise
                        // the link is consumed without any feedback.
                        if (shareMap.size() == 4) {
                            String title = shareMap.get("title");
                            String des = shareMap.get("content");
                            String imgStr = shareMap.get("imageUrl");
                            String shareUrl = shareMap.get("webUrl");
                            showShare(title, des, imgStr, shareUrl);
                        }
                    }
                    return true;
                }

                // Any other scheme, e.g. tel: or mailto:, goes to an external app if one can
                // handle it.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    ToastUtil.show("未找到客户端。");
                }
                return true;
            }
            return false;
        }
    }


    class WxPayBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("wxpay_success".equals(intent.getAction())) {
                // Replaces the current page with a fixed shop page after the payment-success
                // broadcast.
                mAgentWeb.getWebCreator().get().loadUrl("https://www.shop.example/wap/index.php");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through page history first and closes the screen only when there is no
        // history left.
        if (mAgentWeb.getWebCreator().get().canGoBack()) {
            mAgentWeb.getWebCreator().get().goBack();
        } else {
            finish();
        }
    }

    /**
     * Builds the one-key share dialog from the values parsed by showSource.
     */
    private void showShare(String title, String des, String imgStr, String shareUrl) {
        ShareSDK.initSDK(context);
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // title标题
        oks.setTitle(title);
        oks.setTitleUrl(shareUrl);
        // text是分享文本
        if (!TextUtils.isEmpty(shareUrl)) {
            // The link is appended to the text, e.g. des "Sale" with shareUrl "u" gives "Sale u".
            des = des + " " + shareUrl;
        }
        oks.setText(des);
        oks.setImagePath(imgStr);

        // The same link serves as title link, share URL and site URL, and the app name is used as
        // the site name.
        oks.setUrl(shareUrl);
        // site是分享此内容的网站名称
        oks.setSite(AppInfoUtil.getInstance().getAppName());
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl(shareUrl);
        // 启动分享GUI
        oks.show(context);

    }


}
