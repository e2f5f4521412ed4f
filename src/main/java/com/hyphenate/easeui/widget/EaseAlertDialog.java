/*
 * AlertDialog whose buttons share one listener, which reports the choice and the caller's bundle
 * to an AlertDialogUser.
 */
package com.hyphenate.easeui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A confirm dialog: "确定" answers true, "取消" (when shown) false; the bundle is handed back.
 */
public class EaseAlertDialog extends AlertDialog {

    public interface AlertDialogUser {
        void onResult(boolean confirmed, Bundle bundle);
    }

    public EaseAlertDialog(Context context, String title, String msg, final Bundle bundle,
                           final AlertDialogUser user, boolean showCancel) {
        super(context);
        setTitle(title);
        setMessage(msg);
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any button other than the positive one counts as false, so "取消" reports false;
                // the same bundle is passed either way.
                user.onResult(which == BUTTON_POSITIVE, bundle);
            }
        };
        setButton(BUTTON_POSITIVE, "确定", listener);
        // Without showCancel the dialog has only the confirm button.
        if (showCancel) {
            setButton(BUTTON_NEGATIVE, "取消", listener);
        }
    }
}
