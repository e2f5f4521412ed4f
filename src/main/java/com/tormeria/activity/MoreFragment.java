/*
 * A settings screen that shows the current user's avatar, name and phone, and sends each tapped
 * row to another activity. onViewCreated wires the rows to this fragment's onClick, which
 * dispatches by view id. It also prefetches the configured share image into ImageLoader's cache,
 * so that a later share tap can copy it from disk. onResume refreshes the profile header every
 * time the fragment becomes visible. shareMsg builds the send intent, choosing text or image based
 * on the file it receives.
 */
package com.tormeria.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormeria.BaseFragment;
import com.tormeria.R;
import com.tormeria.data.bean.AppConfigInfo;
import com.tormeria.data.cache.AppCache;
import com.tormeria.data.cache.UserDataCache;
import com.tormeria.util.FileUtil;
import com.hyphenate.chat.DemoHelper;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.ui.BlacklistActivity;
import com.hyphenate.easeui.EaseConstant;
import com.hyphenate.easeui.domain.EaseUser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zbar.zxing.QrCodeActivity;

import java.io.File;

/**
 * 更多
 */
public class MoreFragment extends BaseFragment implements View.OnClickListener{

    private TextView text,balanceTV;
    private ImageView avatarIV;
    private TextView setting, rightTv,share;
    private TextView nameTV;
    private ImageView msgUnread;
    private TextView balance;
    private TextView shop,signin;
    private TextView acctRecharge;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stores the host activity in the inherited context field, which the click handlers use to
        // build their intents.
        context = getActivity();
        return inflater.inflate(R.layout.fragment_more, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        // The navigation icon finishes the whole host activity rather than popping this fragment.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        toolbar.setTitle("设置");

        avatarIV = (ImageView) view.findViewById(R.id.avatarIV);
        msgUnread = (ImageView) view.findViewById(R.id.msg_unread);
        nameTV = (TextView) view.findViewById(R.id.nameTV);
        text = (TextView) view.findViewById(R.id.text);
        balanceTV = (TextView) view.findViewById(R.id.balanceTV);
        rightTv = (TextView) view.findViewById(R.id.rightTv);
        shop = (TextView) view.findViewById(R.id.shop);
        signin = (TextView) view.findViewById(R.id.signin);

        balance = (TextView) view.findViewById(R.id.balance);

        setting = (TextView) view.findViewById(R.id.setting);

        share = (TextView) view.findViewById(R.id.share);
        // Every clickable row registers this fragment as its listener, so all navigation is
        // handled in onClick's switch on the view id.
        view.findViewById(R.id.system_msg).setOnClickListener(this);
        view.findViewById(R.id.acctRecharge).setOnClickListener(this);
        shop.setOnClickListener(this);
        signin.setOnClickListener(this);
        rightTv.setOnClickListener(this);
        balance.setOnClickListener(this);
        setting.setOnClickListener(this);
        share.setOnClickListener(this);
        // The share row is hidden, although its click listener stays registered.
        share.setVisibility(View.GONE);
        view.findViewById(R.id.ll_user_profile).setOnClickListener(this);

        // Assumes the cached config and its share entry are present. Loading with a null listener
        // only warms ImageLoader's caches, so the share branch can later find the image file on
        // disk.
        AppConfigInfo appConfigInfo = AppCache.getInstance().getAppConfigInfo();
        if(!TextUtils.isEmpty(appConfigInfo.share.img)) {
            ImageLoader.getInstance().loadImage(appConfigInfo.share.img, null);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The profile from the chat helper is preferred; the cached login data is the fallback.
        EaseUser user = DemoHelper.getInstance().getUserProfileManager().getCurrentUserInfo();

        String imgUrl;
        String name;
        // If there is no chat profile, the cached avatar is shown and the phone number is used as
        // the display name.
        if(user != null){
            imgUrl = user.getAvatar();
            name = user.getNick();
        }else{
            imgUrl = UserDataCache.getInstance().getUserInfo().user.avatar;
            name = UserDataCache.getInstance().getUserInfo().user.phone;
        }


        nameTV.setText(name);
        ImageLoader.getInstance().displayImage(imgUrl,avatarIV, EaseConstant.avatarOptions);
        // The field named balanceTV is filled with the cached phone number, not a balance.
        balanceTV.setText(UserDataCache.getInstance().getUserInfo().user.phone);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){


            case R.id.ll_user_profile:
                // Opens profile editing with a setting flag and the current chat username.
                startActivity(new Intent(getActivity(), EditPersonInfoActivity.class).putExtra("setting",true).putExtra("username", EMClient.getInstance().getCurrentUser()));
                break;
            case R.id.rightTv:

                Intent intent = new Intent(context, MyQrcodeInfoActivity.class);
                // Passes the current username so the QR screen can show that user's code.
                intent.putExtra("user",DemoHelper.getInstance().getCurrentUsernName());
                startActivity(intent);

                break;
            case R.id.balance:
                startActivity(new Intent(context,WalletActivity.class));

                break;
            case R.id.acctRecharge:

                 // The acctRecharge row opens BlacklistActivity.
                 intent = new Intent(context,BlacklistActivity.class);
                startActivity(intent);
                break;
            case R.id.shop:
            {
                // The shop row opens the QR code activity.
                intent = new Intent(context, QrCodeActivity.class);
                startActivity(intent);

            }
                break;

            case R.id.setting:
                startActivity(new Intent(context,SettingActivity.class));
                break;

            case R.id.share:
            {
                AppConfigInfo appConfigInfo = AppCache.getInstance().getAppConfigInfo();
                if(!TextUtils.isEmpty(appConfigInfo.share.img)) {
                    // A fixed file at the external storage root, overwritten by each successful
                    // copy.
                    File shareImgFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "share.jpg");
                    // A null or empty cache entry means the prefetch from onViewCreated has not
                    // finished or has failed.
                    File imgFile = ImageLoader.getInstance().getDiskCache().get(appConfigInfo.share.img);
                    if(imgFile != null && imgFile.length()>0) {
                        try {
                            FileUtil.copyFile(ImageLoader.getInstance().getDiskCache().get(appConfigInfo.share.img), shareImgFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else{
                        // Starts the download again so that a later tap can find the image; this
                        // tap continues without copying.
                        ImageLoader.getInstance().loadImage(appConfigInfo.share.img, null);
                    }
                    // Runs even when the copy was skipped or failed. shareMsg then sends whatever
                    // share.jpg already exists, or falls back to text. For example, content "Hi"
                    // and url "u" give the text "Hi \nu".
                    shareMsg("分享", appConfigInfo.share.title, appConfigInfo.share.content + " \n" + appConfigInfo.share.url, shareImgFile);
                }
            }
                break;

            default:
                break;
        }
    }

    /**
     * Builds an ACTION_SEND intent and shows it through a chooser titled activityTitle. The image
     * is attached only if imgFile is a real, non-empty file.
     */
    public void shareMsg(String activityTitle, String msgTitle, String msgText,
                                File imgFile) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // A null, missing or zero-length file, or a directory, downgrades the share to plain text.
        if (imgFile == null || !imgFile.exists()||imgFile.isFile()!=true||imgFile.length()==0) {
            intent.setType("text/plain"); // 纯文本
        } else {
            intent.setType("image/*");
            Uri u = Uri.fromFile(imgFile);
            intent.putExtra(Intent.EXTRA_STREAM, u);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
        intent.putExtra(Intent.EXTRA_TEXT, msgText);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Repeats the message text under a custom extra key, for receivers that read that key.
        intent.putExtra("Kdescription", msgText);

        startActivity(Intent.createChooser(intent, activityTitle));
    }
    
}
