/*
 * Stand-in for the camera QR scanner screen of the com.zbar.zxing module (never a published package).
 * The scanner needs a camera device, so this screen only says that no camera scanner is available here.
 */
package com.zbar.zxing;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class QrCodeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setText("此设备没有可用的二维码扫描器。");
        setContentView(textView);
    }
}
