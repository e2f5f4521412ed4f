/*
 * Screen that starts a callback call to a number from the intent: it normalizes the number, plays
 * a cached ringback sound, shows the contact name and a random call ad, and posts the callback
 * request. PhoneReceiver gets the state listener, name, number and ad before the request. After
 * the reply, the status text is shown and the receiver's listener is registered; its call-state
 * events stop the ringback, relabel the button or close the screen. onDestroy stops and releases
 * the player and tears PhoneReceiver down.
 */
package com.tormeria.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormeria.R;
import com.tormeria.broadcast.PhoneReceiver;
import com.tormeria.data.bean.AppConfigInfo;
import com.tormeria.data.cache.AppCache;
import com.tormeria.data.cache.CallBackCache;
import com.tormeria.data.cache.UserDataCache;
import com.tormeria.http.HttpCallBackListener;
import com.tormeria.http.HttpRequest;
import com.tormeria.http.HttpResult;
import com.tormeria.util.ContactUtil;
import com.tormeria.util.ToastUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CallBackActivity extends BaseActivity implements View.OnClickListener {
    public static final String KEY_PHONENUMBER = "phone";
    public MediaPlayer mediaPlayer;
    private String mCallee;//被叫号码
    private String contactName;
    private Button btnEndContent;
    private AppConfigInfo.AdImg adImg;
    TextView mTvStatus;
    /**
     * Ringing stops the ringback, going off-hook clears the status and relabels the button as
     * end-call, and idle closes the screen.
     */
    private PhoneReceiver.ICALLState icallState = new PhoneReceiver.ICALLState() {

        @Override
        public void onRinging() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        }

        @Override
        public void onOffHook() {
            mTvStatus.setText("");
            btnEndContent.setText("结束通话");
        }

        @Override
        public void onIdle() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_callback);
        mCallee = getIntent().getStringExtra(KEY_PHONENUMBER);
        // Numbers shorter than seven characters are rejected with a toast, and the screen closes
        // before any request.
        if (!TextUtils.isEmpty(mCallee) && mCallee.length()>=7) {
            //回拨等待音
            String mp3 = AppCache.getInstance().getAppConfigInfo().ringback;
            if (!TextUtils.isEmpty(mp3)) {
                // The cache file is named after the last path segment of the configured value, so
                // "a/b/ring.mp3" is looked up as ring.mp3; if that file is absent, no sound plays.
                File f = new File(getCacheDir(), mp3.substring(mp3.lastIndexOf("/") + 1));
                if (f.exists()) {
                    mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(f.getAbsolutePath());
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Seven- or eight-digit local numbers get the cached area code prefixed: with area
            // code 010, 12345678 becomes 01012345678.
            if(mCallee.length()==8 || mCallee.length()==7) {
                mCallee = AppCache.getInstance().getAreaCode()+mCallee;
            }

            // Only a leading +86 is removed, so "+86123" becomes "123".
            if(mCallee.startsWith("+86")) {
                mCallee = mCallee.substring(3);//去掉号码前面的+86
            }
            // The contact lookup and display use this cleaned number; the form post encodes '#'.
            mCallee = mCallee.replace(" ", "").replace("(", "").replace(")", "").replace("-", "");
            contactName = ContactUtil.getContactNameByNumber(mCallee);
            // 显示联系人和号码
            TextView name = (TextView) findViewById(R.id.name);
            name.setText(contactName);
            TextView call_phone = (TextView) findViewById(R.id.callNum);
            call_phone.setText(mCallee);

            //展示广告
            List<AppConfigInfo.AdImg> list = AppCache.getInstance().getAppConfigInfo().ad_config.call;
            if (list != null && list.size() > 0) {
                // Picks one ad uniformly at random each time the screen opens; its url, if any,
                // opens in the in-app browser when the image is tapped.
                int index = new Random().nextInt(list.size());
                adImg = list.get(index);
                String imgUrl = adImg.img;
                final String url = adImg.url;
                if (!TextUtils.isEmpty(imgUrl)) {
                    //获取布局中的ImageView
                    ImageView imageView = (ImageView) findViewById(R.id.adpng);
                    ImageLoader.getInstance().displayImage(imgUrl, imageView);
                    if (!TextUtils.isEmpty(url)) {
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WebViewActivity.startBrowser(context, url);
                            }
                        });
                    }
                }
            }

            btnEndContent = (Button) findViewById(R.id.buttonClose);
            btnEndContent.setOnClickListener(this);
            // Receiver data is set up before the request, so it is in place when the reply
            // registers the listener.
            PhoneReceiver.getInstance().initData(CallBackActivity.this, icallState, contactName, mCallee, adImg);
            requesCallBack();
        }else {
            ToastUtil.show("号码不正确。");
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonClose:
                finish();
                break;
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Stops the player only if it is still playing, then releases it whenever one was created,
        // even if prepare failed.
        if (mediaPlayer != null && mediaPlayer.isPlaying()){
            mediaPlayer.stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        PhoneReceiver.getInstance().destory();
    }

    //请求回拨
    protected void requesCallBack() {
        Map<String, String> ps = new HashMap<>();
        // Parameters are the normalized number, the cached MD5 password and the user id.
        ps.put("to", mCallee);
        ps.put("pwd", UserDataCache.getInstance().getMD5Password());
        ps.put("userId", UserDataCache.getInstance().getUserInfo().user.id);
        HttpRequest.getInstance().post("/api/callback", ps, new HttpCallBackListener<String>() {
            @Override
            public void onBack(HttpResult<String> httpResult) {
                // Code 1 records the number and time in CallBackCache and replaces the message.
                // Codes 10007 and 10010 get a network-error message. Any other code shows the
                // server's own message.
                if (httpResult.code == 1) {
                    CallBackCache.getInstance().setPhone(mCallee);
                    CallBackCache.getInstance().setTime(System.currentTimeMillis());
                    httpResult.msg = "呼叫成功，正在接通，请稍候...";
                } else if (httpResult.code == 10007 || httpResult.code == 10010) {
                    httpResult.msg = "网络异常，请检测手机网络后重试";
                }
                // The status view is first looked up here, before the listener is registered;
                // onOffHook writes to this field.
                mTvStatus = (TextView) findViewById(R.id.textViewStatus);
                mTvStatus.setText(httpResult.msg);
                PhoneReceiver.getInstance().setCallErrMsg(httpResult.msg);
                PhoneReceiver.getInstance().reisterListener();
            }
        });
    }
}
