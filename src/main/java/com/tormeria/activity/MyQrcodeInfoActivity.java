/*
 * Shows the user extra as text and as a QR code. ZXing encodes it into a 480 by 480 bit matrix,
 * which is turned pixel by pixel into a black-on-white bitmap.
 */
package com.tormeria.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tormeria.R;
import com.tormeria.util.ToastUtil;

/**
 * 我的二维码：用户名的二维码
 */
public class MyQrcodeInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_text);
        setToolbarTitle("我的二维码");
        String user = getIntent().getStringExtra("user");
        ((TextView) findViewById(R.id.text)).setText(user);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(user, BarcodeFormat.QR_CODE, 480, 480);
            int width = matrix.getWidth(), height = matrix.getHeight();
            // Pixels are stored row by row: pixel (x, y) sits at y * width + x, so x 3, y 2 on a
            // 480-wide matrix is index 963.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            ((ImageView) findViewById(R.id.image)).setImageBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
        } catch (WriterException e) {
            // An encoding failure only shows a toast and leaves the image empty.
            ToastUtil.show("二维码生成失败。");
        }
    }
}
