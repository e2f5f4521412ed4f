/*
 * Registers the app id with the WeChat SDK on construction, then builds a pay request from seven
 * strings and sends it to WeChat.
 */
package com.tormeria.util;

import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Hands a shop order to WeChat pay.
 */
public class TenpayHelper {
    private IWXAPI api;

    public TenpayHelper(Context context, String appId) {
        api = WXAPIFactory.createWXAPI(context, appId);
        api.registerApp(appId);
    }

    /**
     * a = appId, partnerId, prepayId, package, nonceStr, timeStamp, sign.
     */
    public void requestTenPay(String[] a) {
        // Without WeChat installed, a toast is shown and nothing is sent.
        if (!api.isWXAppInstalled()) {
            ToastUtil.show("请先安装微信客户端。");
            return;
        }
        PayReq req = new PayReq();
        req.appId = a[0];
        req.partnerId = a[1];
        req.prepayId = a[2];
        req.packageValue = a[3];
        req.nonceStr = a[4];
        req.timeStamp = a[5];
        req.sign = a[6];
        // A false return only means the hand-off failed; the payment outcome arrives later through
        // WXPayEntryActivity.
        if (!api.sendReq(req)) {
            ToastUtil.show("微信支付调用失败。");
        }
    }
}
