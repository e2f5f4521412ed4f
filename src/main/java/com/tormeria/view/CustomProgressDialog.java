/*
 * Inflates its layout at construction, so setMessage can be called before show. Taps outside the
 * dialog don't close it, but back still does.
 */
package com.tormeria.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.tormeria.R;

/**
 * A spinner with a message.
 */
public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context) {
        super(context);
        setContentView(R.layout.custom_progress_dialog);
        setCanceledOnTouchOutside(false);
    }

    public static CustomProgressDialog createDialog(Context context) {
        return new CustomProgressDialog(context);
    }

    /**
     * Requires a TextView with id loadingmsg in the layout; without it, findViewById returns null
     * and this call throws.
     */
    public void setMessage(String msg) {
        ((TextView) findViewById(R.id.loadingmsg)).setText(msg);
    }
}
