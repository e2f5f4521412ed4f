/*
 * Marquee text view that draws its own text at an x offset. init must be called first to set the
 * screen width as the starting x. startScroll then posts the view as a Runnable that moves the
 * text 3 pixels left every 30 ms.
 */
package com.tormeria.activity.view.textview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * 跑马灯文字：从右向左循环滚动
 */
public class MyTextView extends TextView implements Runnable {
    private float x;
    private int screenWidth;

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(WindowManager windowManager) {
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        x = screenWidth;
    }

    public void startScroll() {
        removeCallbacks(this);
        post(this);
    }

    public void stopScroll() {
        removeCallbacks(this);
    }

    @Override
    public void run() {
        x -= 3;
        // Wraps back to the right edge once the text's right end passes x 0, so text 300 px wide
        // wraps when x drops below -300.
        if (x < -getPaint().measureText(getText().toString())) {
            x = screenWidth;
        }
        invalidate();
        postDelayed(this, 30);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getPaint().setColor(getCurrentTextColor());
        canvas.drawText(getText().toString(), x, getBaseline(), getPaint());
    }
}
