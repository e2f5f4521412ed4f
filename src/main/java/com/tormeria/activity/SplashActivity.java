/*
 * Shows a launch screen, sometimes with a randomly chosen welcome image taken from the cached app
 * config, then opens the guide, login or main screen after a delay. onCreate starts three
 * background posts (app config, version info and an index list) and schedules the route through
 * init. init reads the first-run flag and the login state and posts one delayed message to
 * mHandler. The handler opens the chosen screen and finishes the activity. A forced-update reply
 * removes any pending route messages so the update prompt stays on screen. The same bar-hiding
 * runnable is posted again whenever the system bars change visibility.
 */
package com.tormeria.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tormeria.MainService;
import com.tormeria.R;
import com.tormeria.data.bean.AppConfigInfo;
import com.tormeria.data.bean.VersionInfo;
import com.tormeria.data.cache.AppCache;
import com.tormeria.data.cache.UserDataCache;
import com.tormeria.http.HttpCallBackListener;
import com.tormeria.http.HttpRequest;
import com.tormeria.http.HttpResult;
import com.tormeria.service.T9Service;
import com.tormeria.util.AppInfoUtil;
import com.tormeria.util.CallLogHelper;
import com.tormeria.util.EncryptionUtil;
import com.tormeria.util.PrefersUtil;
import com.tormeria.util.UpdateManager;
import com.hyphenate.chat.DemoHelper;
import com.hyphenate.chat.EMClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SplashActivity extends BaseActivity {

    /**
     * Message codes that init sends to mHandler; each one selects one target screen.
     */
    private static final int GO_HOME = 1000;
    private static final int GO_GUIDE = 1001;
    private static final int GO_LOGIN = 1002;
    // 延迟3秒
    private static final int SPLASH_DELAY_MILLIS = 3000;

    /**
     * While the welcome image loads, when its URI is empty or when loading fails, the bundled
     * splash drawable is shown. The image is cached in memory and on disk so a later launch can
     * show it from the cache.
     */
    public static DisplayImageOptions adOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.splash_img)
            .showImageForEmptyUri(R.drawable.splash_img)
            .showImageOnFail(R.drawable.splash_img).cacheInMemory(true)
            .cacheOnDisk(true).considerExifParams(true).build();
    /**
     * After opening the target screen, the handler removes all three codes so that a second
     * scheduled message (for example one queued by the skip text) cannot open another screen. It
     * then finishes the activity.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case GO_HOME:
                    goHome();
                    break;
                case GO_GUIDE:
                    goGuide();
                    break;
                case GO_LOGIN:
                    goLogin();
                    break;
            }
            super.handleMessage(msg);
            removeMessages(GO_HOME);
            removeMessages(GO_GUIDE);
            removeMessages(GO_LOGIN);
            finish();
        }
    };


    // 是否是第一次进入的标记
    boolean isFirstIn = false;
    // 系统UI 隐藏
    private static Handler sHandler;
    /**
     * Hides the navigation bar. From API 19 on it also adds the immersive and fullscreen flags, so
     * the bars stay hidden until the user swipes them in.
     */
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            int showFlag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                showFlag = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | showFlag;
            }

            getWindow().getDecorView().setSystemUiVisibility(showFlag);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        final ImageView view = (ImageView) findViewById(R.id.iv_welcome);
        final TextView tv = (TextView) findViewById(R.id.tomain);
        requestPermissions();

        // Picks one entry at random: with 3 entries, nextInt(3) gives index 0, 1 or 2. A null or
        // empty list leaves the layout's own image in place.
        List<AppConfigInfo.AdImg> welcome = AppCache.getInstance().getAppConfigInfo().ad_config.welcome;
        if (welcome != null && welcome.size() > 0) {
            int position = new Random().nextInt(welcome.size());
            AppConfigInfo.AdImg adImg = welcome.get(position);
            final String img = adImg.img;
            final String url = adImg.url;
            if (!TextUtils.isEmpty(img)) {
                ImageLoader.getInstance().displayImage(img, view, adOptions);
                // The skip text is shown only when this image is already on disk, for example
                // after loadAdImage preloaded it on an earlier launch.
                File cacheFile = ImageLoader.getInstance().getDiskCache().get(img);
                if (cacheFile.exists())
                    tv.setVisibility(View.VISIBLE);
                // The image opens its link in the web view screen only when the entry carries a
                // URL.
                if (!TextUtils.isEmpty(url))
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            WebViewActivity.startBrowser(context, url);
                        }
                    });
            }
        }

        // Refreshes the cached config in the background; the welcome image above was chosen from
        // the config that was already cached.
        loadAdImage();
        //检查更新
        updateCheck();
        // When the service instance is null, the service is started, the layout fades from 30% to
        // full opacity over 1.5 s, and routing waits 3000 ms. Otherwise routing waits only 300 ms.
        if (MainService.getInstance() == null) {
            startService(new Intent(this, MainService.class));
            View layout = findViewById(R.id.splash_layout);
            AlphaAnimation animation = new AlphaAnimation(0.3f, 1.0f);
            animation.setDuration(1500);
            layout.startAnimation(animation);
            init(SPLASH_DELAY_MILLIS);
        } else {
            init(300);
        }
        // The skip text schedules another route message after 100 ms. The earlier message stays
        // queued; whichever fires first wins, because the handler then removes the others.
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                init(100);
            }
        });


        // The visibility listener posts the hide runnable again on every system UI change, so bars
        // the user swipes in are hidden again.
        sHandler = new Handler();
        sHandler.post(mHideRunnable);
        View decorView = getWindow().getDecorView();
        decorView
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        sHandler.post(mHideRunnable);
                    }
                });

        queryIndexsData();
    }

    /**
     * [资源加载与初始化]
     *
     */
    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate has called init, so isFirstIn already holds the stored
        // flag. Contacts and call logs load only when it is false and the matching runtime
        // permission is granted.
        if (!isFirstIn && selfPermissionGranted(Manifest.permission.READ_CONTACTS))
            T9Service.getInstance().queryContact();

        if (!isFirstIn && selfPermissionGranted(Manifest.permission.READ_CALL_LOG))
            CallLogHelper.getInstance().loadCallLogs();

        // A stored password shorter than 32 characters is replaced by its MD5 encoding; values of
        // 32 characters or more are left unchanged.
        if (UserDataCache.getInstance().getPassword().length() < 32)
            UserDataCache.getInstance().setPassword(EncryptionUtil.md5Encode(UserDataCache.getInstance().getPassword()));
    }

    /**
     * Routing order: on first run (the flag defaults to true when it is absent) the guide opens.
     * An empty account or a chat client that is not logged in leads to login. Otherwise groups and
     * conversations are loaded before the home message is sent. Each call posts exactly one
     * message, after delayMillis.
     */
    private void init(int delayMillis) {
        isFirstIn = getSharedPreferences("first_pref", MODE_PRIVATE).getBoolean("isFirstIn", true);
        if (isFirstIn) {
            mHandler.sendEmptyMessageDelayed(GO_GUIDE, delayMillis);
        } else if (TextUtils.isEmpty(UserDataCache.getInstance().getAccount()) || !DemoHelper.getInstance().isLoggedIn()) {
            mHandler.sendEmptyMessageDelayed(GO_LOGIN, delayMillis);
        } else {
            EMClient.getInstance().groupManager().loadAllGroups();
            EMClient.getInstance().chatManager().loadAllConversations();
            mHandler.sendEmptyMessageDelayed(GO_HOME, delayMillis);
        }
    }

    private void updateCheck() {
        Map<String, String> params = new HashMap<>();
        params.put("userId", UserDataCache.getInstance().getAccount());
        params.put("oemId", AppInfoUtil.getInstance().getOemId());
        HttpRequest.getInstance().post("/api/version/info", params, new HttpCallBackListener<VersionInfo>() {
            @Override
            public void onBack(HttpResult<VersionInfo> httpResult) {
                // A code of 1 means success; the raw response text is cached along with the parsed
                // info.
                if (httpResult.code == 1) {
                    VersionInfo info = httpResult.data;
                    AppCache.getInstance().setVersionInfo(httpResult.text, info);
                    // Routing is blocked only when the server version code is higher than the
                    // installed one, a download URL is present and forced is "1". For example,
                    // server 12 against installed 11 with forced "1" removes the pending route
                    // messages and shows the prompt; any other forced value lets routing continue.
                    if (info.version > AppInfoUtil.getInstance().getVersionCode() && !TextUtils.isEmpty(info.downloadUrl) && "1".equals(info.forced)) { //发现新版本，提示用户更新
                        mHandler.removeMessages(GO_HOME);
                        mHandler.removeMessages(GO_GUIDE);
                        mHandler.removeMessages(GO_LOGIN);
                        UpdateManager manager = new UpdateManager(SplashActivity.this, info.description, info.downloadUrl);
                        // 检测软件更新
                        manager.updatePrompt(true);
                    }
                }
            }
        });
    }

    private void loadAdImage() {
        Map<String, String> params = new HashMap<>();
        params.put("userId", UserDataCache.getInstance().getUserInfo().user.id);
        params.put("oemId", AppInfoUtil.getInstance().getOemId());
        HttpRequest.getInstance().post("/api/init", params, new HttpCallBackListener<AppConfigInfo>() {
            @Override
            public void onBack(HttpResult<AppConfigInfo> httpResult) {
                if (httpResult.code == 1) {
                    AppConfigInfo configInfo = httpResult.data;
                    AppCache.getInstance().setAppConfigInfo(configInfo, httpResult.text);
                    // SIP registration is refreshed only when the reply carries SIP data; reg
                    // equal to 1 is passed as true.
                    if (configInfo.sip != null)
                        LinphoneHelper.refreshRegisterInfo(configInfo.sip.domain, configInfo.sip.expires, configInfo.sip.reg == 1);
                    // Preloads each welcome image and the share image into the image cache with no
                    // listener, so the next launch can show them and the skip text.
                    if (configInfo.ad_config.welcome != null)
                        for (AppConfigInfo.AdImg adImg : configInfo.ad_config.welcome) {
                            ImageLoader.getInstance().loadImage(adImg.img, null);
                        }
                    if (configInfo.share.img != null)
                        ImageLoader.getInstance().loadImage(configInfo.share.img, null);
                }
            }
        });
    }

    /**
     * 跳转到主页
     */
    private void goHome() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 跳转到功能引导页
     */
    private void goGuide() {
        Intent intent = new Intent(SplashActivity.this, GuideActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 跳转到登录页
     */
    private void goLogin() {
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Posts the account and user fields, then decodes the reply from Base64 and parses it as JSON.
     * Its indexs array is stored as a JSON string under the preference key indexs. An empty reply
     * leaves the stored value untouched.
     */
    private void queryIndexsData() {
        String url = "https://www.portal.example//mapi/index.php?ctl=index&act=wap&from=wap";
        HashMap<String, String> map = new HashMap<>();
        map.put("username", UserDataCache.getInstance().getAccount());
        map.put("ecall_user_id", UserDataCache.getInstance().getUserInfo().user.id);
        map.put("ecall_user_name", UserDataCache.getInstance().getUserInfo().user.phone);
        map.put("ecall_user_pwd", UserDataCache.getInstance().getMD5Password());
        HttpRequest.getInstance().simplePost(url, map, new HttpCallBackListener<String>() {
            @Override
            public void onBack(HttpResult<String> httpResult) {
                String text = httpResult.text;
                if (!TextUtils.isEmpty(text)) {
                    text = new String(Base64.decode(text, Base64.DEFAULT));
                    JSONObject result = JSONObject.parseObject(text);
                    JSONArray indexs = result.getJSONArray("indexs");
                    PrefersUtil.getSingle().setValue("indexs", indexs.toJSONString());
                }
            }
        });
    }
}
