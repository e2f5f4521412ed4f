/*
 * Shows the personal settings screen as a list of text items that all share one click handler. A
 * tap is dispatched by view id to open call settings, the bind-phone check, the password web page,
 * about, or logout. The commend item is registered but reaches only the default branch. The
 * service-hotline flow is a static method so any BaseActivity can use it: it shows a confirm
 * dialog, requests the CALL_PHONE permission, and then dials the configured number.
 */
package com.tormeria.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.tormeria.R;
import com.tormeria.data.cache.AppCache;
import com.tormeria.data.cache.UserDataCache;

/**
 * @Description：个人中心-设置
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These fields only hold the views looked up in initview and are not read anywhere else.
     */
    private TextView commend;
    private TextView callSet;
    private TextView bindPhone;
    private TextView modifyPwd;
    private TextView servicePhone;
    private TextView aboutMe;
    private TextView logout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setToolbarTitle("设置");
        initview();
    }

    private void initview() {
        commend = (TextView) findViewById(R.id.commend);
        callSet = (TextView) findViewById(R.id.callSet);
        bindPhone = (TextView) findViewById(R.id.bindPhone);
        modifyPwd = (TextView) findViewById(R.id.modifyPwd);
        servicePhone = (TextView) findViewById(R.id.servicePhone);
        aboutMe = (TextView) findViewById(R.id.aboutMe);
        logout = (TextView) findViewById(R.id.logout);

        // The activity itself listens to every item, and onClick tells them apart by view id.
        commend.setOnClickListener(this);
        callSet.setOnClickListener(this);
        modifyPwd.setOnClickListener(this);
        servicePhone.setOnClickListener(this);
        aboutMe.setOnClickListener(this);
        logout.setOnClickListener(this);
        bindPhone.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The commend id has no case of its own, so tapping it reaches default and does nothing.
        switch (v.getId()) {
            case R.id.callSet:
                Intent intent = new Intent(this, CallSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.bindPhone:
                Intent friendsIntent = new Intent(context, ValidateActivity.class);
                // Phone and id come from the cached user info, which must already hold a user
                // object here or this line throws a NullPointerException.
                friendsIntent.putExtra("phone", UserDataCache.getInstance().getUserInfo().user.phone);
                friendsIntent.putExtra("userId", UserDataCache.getInstance().getUserInfo().user.id);
                startActivity(friendsIntent);
                break;
            case R.id.modifyPwd:
                //修改密码
                Intent resetPwdIntent = new Intent(this, WebViewActivity.class);
                // Password changes are handled by a web page shown in WebViewActivity, which
                // receives the page address and the toolbar title through the "url" and "title"
                // extras.
                resetPwdIntent.putExtra("url", "https://www.mall.example//wap/index.php?act=getpassword&ctl=user");
                resetPwdIntent.putExtra("title", "修改密码");
                startActivity(resetPwdIntent);
                break;
            case R.id.servicePhone:
                callServicePhone(this);
                break;
            case R.id.aboutMe:
                startActivity(new Intent(this, AboutMeActivity.class));
                break;
            case R.id.logout:
                logout();
                break;
            default:
                break;
        }
    }

    /**
     * This takes a BaseActivity rather than a plain Context because the dial step needs its
     * requestPermission helper.
     */
    public static void callServicePhone(final BaseActivity context) {
        // The number is read once when the dialog is built, and it is final so both nested
        // callbacks can use it.
        final String phone = AppCache.getInstance().getAppConfigInfo().service_phone;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("呼叫服务热线");
        builder.setMessage("服务热线:" + phone);
        // A null listener means "取消" simply dismisses the dialog.
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("呼叫", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The rationale text is passed along with the permission, and dialing happens only
                // in the onSuccess callback.
                context.requestPermission("是否现在呼叫服务热线", Manifest.permission.CALL_PHONE, new BaseActivity.PermissionCallBack() {
                    @Override
                    public void onSuccess() {
                        // The grant is checked again before ACTION_CALL, because starting that
                        // intent without CALL_PHONE throws a SecurityException.
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            context.startActivity(new Intent(Intent.ACTION_CALL,
                                    Uri.parse("tel:" + phone)));
                        }
                    }
                });
            }
        });
        builder.show();
    }
}
