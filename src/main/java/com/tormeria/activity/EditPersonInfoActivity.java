/*
 * Profile screen showing an avatar and a name. If the username extra resolves to an EaseUser, it
 * shows that user's nick and avatar; otherwise it shows the logged-in user's phone and avatar.
 * When the setting extra is true, tapping the avatar opens an image picker. The picked image is
 * copied into the cache directory on a worker thread, uploaded, and the result is applied on the
 * UI thread.
 */
package com.tormeria.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormeria.R;
import com.tormeria.data.bean.UserLoginInfo;
import com.tormeria.data.cache.UserDataCache;
import com.tormeria.util.ToastUtil;
import com.hyphenate.chat.parse.ParseManager;
import com.hyphenate.easeui.EaseConstant;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 个人信息：头像和昵称；setting 为 true 时点头像选图上传
 */
public class EditPersonInfoActivity extends BaseActivity {

    /**
     * Request code checked in onActivityResult to recognise the picker's answer.
     */
    private static final int PICK_IMAGE = 1;
    private ImageView avatar;
    private EaseUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_text);
        setToolbarTitle("个人信息");
        avatar = (ImageView) findViewById(R.id.image);
        // Null when the username extra is missing or has no matching user; each later use checks
        // this and falls back to the login user.
        user = EaseUserUtils.getUserInfo(getIntent().getStringExtra("username"));
        UserLoginInfo.User loginUser = UserDataCache.getInstance().getUserInfo().user;
        ((TextView) findViewById(R.id.text)).setText(user != null ? user.getNick() : loginUser.phone);
        ImageLoader.getInstance().displayImage(user != null ? user.getAvatar() : loginUser.avatar, avatar, EaseConstant.avatarOptions);
        if (getIntent().getBooleanExtra("setting", false)) {
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or the answer to any other request, leaves the screen untouched.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK) {
            return;
        }
        showProgressDialog("正在上传头像...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = null;
                // The same cache file is overwritten on every upload.
                File file = new File(getCacheDir(), "avatar.jpg");
                try (InputStream in = getContentResolver().openInputStream(data.getData());
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read returns zero or less; try-with-resources
                    // closes both streams even if the copy or the upload throws.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    url = ParseManager.getInstance().uploadParseAvatar(file, UserDataCache.getInstance().getUserInfo().user.id);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final String avatarUrl = url;
                // The dialog and the image view are touched only on the UI thread, so the result
                // is handed back there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        if (avatarUrl == null) {
                            ToastUtil.show("头像上传失败。");
                            return;
                        }
                        if (user != null) {
                            user.setAvatar(avatarUrl);
                        }
                        // The login cache entry is updated on every successful upload, including
                        // when the shown user came from EaseUserUtils.
                        UserDataCache.getInstance().getUserInfo().user.avatar = avatarUrl;
                        ImageLoader.getInstance().displayImage(avatarUrl, avatar, EaseConstant.avatarOptions);
                        ToastUtil.show("头像已更新。");
                    }
                });
            }
        }).start();
    }
}
