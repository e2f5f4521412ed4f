/*
 * Base for the app's screens, holding shared behaviour: toolbar setup, one progress dialog and one
 * alert dialog kept in fields, account teardown on logout, and runtime-permission requests. The
 * logout receiver is registered in onCreate and unregistered in onDestroy, so each live activity
 * ends itself and opens the login screen when the broadcast arrives. requestPermission keeps its
 * callback in a field until onRequestPermissionsResult delivers the result for request code 1, so
 * only the latest pending request is answered.
 */
package com.tormeria.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tormeria.R;
import com.tormeria.data.cache.UserDataCache;
import com.tormeria.util.DeviceUtil;
import com.tormeria.view.CustomProgressDialog;
import com.hyphenate.chat.DemoHelper;
import com.hyphenate.chat.runtimepermissions.PermissionsManager;
import com.hyphenate.chat.runtimepermissions.PermissionsResultAction;

import org.linphone.mediastream.Log;

/**
 * Base for screens: locks portrait, handles toolbar and dialogs, requests runtime permissions, and
 * logs out when the ACTION_LOGOUT broadcast arrives from a holder of LOGOUT_PERMISSION.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Found lazily by setToolbarTitle or hideToolBar and then kept, so the lookup and the click
     * listener happen once.
     */
    private Toolbar toolbar;
    private CustomProgressDialog progressDialog;
    protected TextView middleTitle;
    /**
     * Set to this before super.onCreate so subclasses and dialogs can use it as a context.
     */
    protected Activity context;
    /**
     * Callback and permission of the latest requestPermission call; a newer call replaces the
     * older one before its result arrives.
     */
    PermissionCallBack callBack;
    String permission;
    /**
     * Latest dialog from showAlertDialog; the default cancel button and cancelAlertDialog act on
     * this one only.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        // Orientation is requested before super.onCreate, so the screen is portrait from the
        // start.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        logoutBroadcastReceiver = new LogoutBroadcastReceiver();
        // Registered per instance, and onDestroy unregisters this same receiver, so every live
        // screen of this type reacts to one broadcast.
        registerReceiver(logoutBroadcastReceiver, new IntentFilter(ACTION_LOGOUT), LOGOUT_PERMISSION, null);
    }
    @Override protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(logoutBroadcastReceiver);
    }
    /**
     * Unchecked cast: the caller's target type decides V, and a wrong type fails with
     * ClassCastException at the assignment.
     */
    public <V> V findView(Activity activity, int id) {
        return (V) activity.findViewById(id);
    }

    /**
     * Needs a view with id toolbar in the layout. On the first call it becomes the support action
     * bar and its navigation icon acts as back; later calls only change the title.
     */
    protected Toolbar setToolbarTitle(String title) {
        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
        setTitle(title);
        return toolbar;
    }

    /**
     * Finds the toolbar without making it the action bar or adding the back listener, so a later
     * setToolbarTitle skips that setup.
     */
    public void hideToolBar(){
        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
        }
        toolbar.setVisibility(View.GONE);
    }
    /**
     * Looks the toolbar up each time rather than using the field.
     */
    public void displayTitleBar(){
        findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
    }
    /**
     * While a dialog is showing, a new call is ignored, so its message is not shown.
     */
    public void showProgressDialog(String msg) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setMessage(msg);
            progressDialog.show();
        }
    }

    public void cancelProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 显示警告框
     *
     * @param title
     * @param msg
     * @param okText
     * @param onClickListener
     */
    protected void showAlertDialog(String title, String msg, String okText, DialogInterface.OnClickListener onClickListener, String cancelText, DialogInterface.OnClickListener disOnClickListener, boolean showCancel) {
        // An empty title or message is left out; the positive button is always added, the negative
        // one only when showCancel is true.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(msg)) {
            builder.setMessage(msg);
        }
        builder.setPositiveButton(okText, onClickListener);
        if (showCancel) {
            builder.setNegativeButton(cancelText, disOnClickListener);
        }
        // Replaces the field, so an earlier dialog still on screen can no longer be closed by
        // cancelAlertDialog.
        alertDialog = builder.create();
        alertDialog.show();
    }

    protected void showAlertDialog(String title, String msg, String okText, DialogInterface.OnClickListener onClickListener) {
        // Cancel dismisses through the field, which closes whichever alert was shown last.
        showAlertDialog(title, msg, okText, onClickListener, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                alertDialog.dismiss();
            }
        }, true);
    }

    protected void showAlertDialogNoCancel(String title, String msg, String okText, DialogInterface.OnClickListener onClickListener) {
        showAlertDialog(title, msg, okText, onClickListener, null, null, false);
    }

    protected void cancelAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Resets the user profile, clears cached user data, calls DemoHelper's logout and exits the
     * calling helper, in that order.
     */
    protected void removeAccountData() {
        DemoHelper.getInstance().getUserProfileManager().reset();
        UserDataCache.getInstance().clearAll();
        DemoHelper.getInstance().logout(true, null);
        LinphoneHelper.exit();
    }

    /**
     * 退出登录
     */
    private static final String ACTION_LOGOUT = "com.tormeria.logout";
    /** Signature permission (manifest): only apps signed like this one may send ACTION_LOGOUT. */
    private static final String LOGOUT_PERMISSION = "com.tormeria.permission.LOGOUT";
    private LogoutBroadcastReceiver logoutBroadcastReceiver;
    private class LogoutBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_LOGOUT.equals(intent.getAction())) {
                logout();
            }
        }
    }
    protected void logout() {
        removeAccountData();
        // NEW_TASK with CLEAR_TASK removes the existing task's activities, leaving the login
        // screen alone; finish() also ends this one.
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
    /**
     * If already granted, the callback runs at once, and a SecurityException is logged instead of
     * thrown. Otherwise it either requests directly or first shows msg and requests on OK. Both
     * paths use request code 1, which onRequestPermissionsResult handles.
     */
    protected void requestPermission(String msg, final String permission, PermissionCallBack permissionCallBack) {
        this.callBack = permissionCallBack;
        this.permission = permission;

        if (ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED) {
            if (permissionCallBack != null) {
                try {
                    permissionCallBack.onSuccess();
                } catch (SecurityException e) {
                    Log.e(e);
                }
            }
        } else {
            // True when the system advises explaining the permission, typically after an earlier
            // denial; this branch requests without a dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(context,
                    permission)) {
                ActivityCompat.requestPermissions(context,
                        new String[]{permission},
                        1);
            } else {
                // Ask through a prompt dialog before requesting the permission.
                showMessageOKCancel(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(context,
                                        new String[]{permission},
                                        1);
                            }
                        });
            }
        }
    }

    /**
     * The cancel button has no listener, so it just closes the dialog and no request is made.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("确定", okListener)
                .setNegativeButton("取消", null)
                .create()
                .show();
    }

    public interface PermissionCallBack {
        void onSuccess();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled, and only the first result is checked, matching the
        // single permission requested above; a denial calls nothing.
        switch (requestCode) {
            // If request is cancelled, the result arrays are empty.
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (callBack != null) {
                        try {
                            callBack.onSuccess();
                        } catch (SecurityException e) {
                            Log.e(e);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * 请求权限兼容版本
     */
    @TargetApi(23)
    protected void requestPermissions() {
        // Hands the manifest's permissions to PermissionsManager; granted and denied results are
        // both ignored here.
        PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(this, new PermissionsResultAction() {
            @Override
            public void onGranted() {
            }

            @Override
            public void onDenied(String permission) {
            }
        });
    }

    /**
     * Before Android M the answer is true. On M or later, an app targeting M or later checks the
     * permission directly. An older target goes through PermissionChecker, which also reflects
     * app-op state, so a revoked legacy permission reads as denied.
     */
    public boolean selfPermissionGranted(String permission) {
        // For Android < Android M, self permissions are always granted.
        boolean result = true;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (DeviceUtil.getInstance().targetSdkVersion() >= Build.VERSION_CODES.M) {
                // targetSdkVersion >= Android M, we can
                // use Context#checkSelfPermission
                result = context.checkSelfPermission(permission)
                        == PackageManager.PERMISSION_GRANTED;
            } else {
                // targetSdkVersion < Android M, we have to use PermissionChecker
                result = PermissionChecker.checkSelfPermission(context, permission)
                        == PermissionChecker.PERMISSION_GRANTED;
            }
        }

        return result;
    }
}
