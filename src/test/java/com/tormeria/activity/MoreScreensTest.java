/*
 * Robolectric tests that drive the More screen, profile editing, the own QR code, the wallet list
 * and the settings screen against the mock server from ScreenTestBase. Each test starts logged in
 * as user id 7 with IM id u7. A test puts canned JSON into replies before the step that sends the
 * request, then calls answer to wait for it and let the app handle the reply. Only after that does
 * it assert on views, toasts, the cache or the next started Intent.
 */
package com.tormeria.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tormeria.R;
import com.tormeria.data.cache.AppCache;
import com.tormeria.data.cache.UserDataCache;
import com.hyphenate.chat.ui.BlacklistActivity;
import com.zbar.zxing.QrCodeActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/** More, profile edit, my QR code, wallet and settings. */
public class MoreScreensTest extends ScreenTestBase {

    @Before
    public void logIn() throws Exception {
        replies.put("/api/login", "{\"code\":1," + LOGIN + "}");
        LoginActivity.doLogin(getApplication(), "13800000000", "123456");
        // Waiting here lets the login reply be handled before any test body runs, so the user
        // cache already holds the LOGIN user.
        answer("/api/login");
    }

    /**
     * Casts the view to TextView, so it fails if the id is absent from the layout or names another
     * widget type.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void moreShowsTheUserAndOpensEachScreen() throws Exception {
        // Must be registered before MainActivity is created, since its start sends this query.
        replies.put("/api/friend/queryFriendInfo", "{\"code\":1,\"data\":[{\"username\":\"u7\",\"nick\":\"演示用户\"}]}");
        Robolectric.setupActivity(MainActivity.class); // fetches the own profile
        answer("/api/friend/queryFriendInfo");
        MoreActivity a = Robolectric.setupActivity(MoreActivity.class);
        assertEquals("演示用户", text(a, R.id.nameTV));
        // Parallel arrays: clicking rows[i] must open screens[i], for example R.id.shop opens
        // QrCodeActivity. Because next consumes each started Intent, every iteration checks only
        // the screen its own click opened.
        int[] rows = {R.id.balance, R.id.acctRecharge, R.id.shop, R.id.setting};
        Class<?>[] screens = {WalletActivity.class, BlacklistActivity.class, QrCodeActivity.class, SettingActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(a, rows[i]);
            next(screens[i]);
        }

        click(a, R.id.rightTv);
        // Building the activity from the Intent that was actually started passes along whatever
        // extras More put in it.
        Activity qr = Robolectric.buildActivity(MyQrcodeInfoActivity.class, next(MyQrcodeInfoActivity.class)).setup().get();
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.image)).getDrawable()).getBitmap();
        // The QR bitmap is treated as square: its width serves as both dimensions for getPixels
        // and the luminance source.
        int w = code.getWidth();
        int[] pixels = new int[w * w];
        code.getPixels(pixels, 0, w, 0, 0, w, w);
        // The code must decode to the IM id u7 from LOGIN, not to the numeric user id 7.
        assertEquals("u7", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, w, pixels)))).getText());

        click(a, R.id.ll_user_profile);
        Activity e = Robolectric.buildActivity(EditPersonInfoActivity.class, next(EditPersonInfoActivity.class)).setup().get();
        click(e, R.id.image);
        // receiveResult needs this exact picker Intent to route the result back to the activity.
        Intent pick = shadowOf(e).getNextStartedActivityForResult().intent;
        Uri image = Uri.parse("content://media/5");
        // The content resolver returns these bytes for the picked Uri, so the upload body below
        // can be checked for them.
        shadowOf(e.getContentResolver()).registerInputStream(image, new ByteArrayInputStream("PNGDATA".getBytes()));
        replies.put("/api/uploadAvatar", "{\"code\":1,\"data\":\"http://img.example/u7.png\"}");
        shadowOf(e).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertTrue(answer("/api/uploadAvatar").getBody().readUtf8().contains("PNGDATA"));
        assertEquals("头像已更新。", toast());
        // The avatar URL in the cache must come from the data field of the upload reply.
        assertEquals("http://img.example/u7.png", UserDataCache.getInstance().getUserInfo().user.avatar);
    }

    @Test
    public void walletListsRowsRefreshesAndShowsEmptyOrError() throws Exception {
        replies.put("/api/wallet", "{\"code\":1,\"data\":[{\"smType\":\"充值金额\",\"balance\":12.5},{\"smType\":\"套餐\",\"balance\":30}]}");
        WalletActivity a = Robolectric.setupActivity(WalletActivity.class);
        answer("/api/wallet");
        ListView list = (ListView) a.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // The first row shows its balance with a currency prefix: 12.5 becomes "￥12.5".
        assertEquals("￥12.5", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.expired)).getText().toString());

        // SwipeRefreshLayout keeps its listener in the private field mListener. Reflection lets
        // the test fire a refresh without a swipe gesture, but it depends on the support library
        // keeping that field name.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) field.get(a.findViewById(R.id.swipeRefresh));
        replies.put("/api/wallet", "{\"code\":1,\"data\":[]}");
        pull.onRefresh();
        answer("/api/wallet");
        // An empty data array must show emptyView, not an empty list.
        assertTrue(a.findViewById(R.id.emptyView).isShown());
        replies.put("/api/wallet", "{\"code\":0,\"msg\":\"服务器繁忙\"}");
        pull.onRefresh();
        answer("/api/wallet");
        // A reply with code 0 must surface its msg as a toast.
        assertEquals("服务器繁忙", toast());
    }

    @Test
    public void settingsOpenTheirScreensCallTheHotlineAndLogOut() {
        SettingActivity a = Robolectric.setupActivity(SettingActivity.class);
        click(a, R.id.callSet);
        next(CallSettingActivity.class);
        click(a, R.id.bindPhone);
        // "7" is the user id from LOGIN.
        assertEquals("7", next(ValidateActivity.class).getStringExtra("userId"));
        click(a, R.id.modifyPwd);
        Intent web = next(WebViewActivity.class);
        assertEquals("修改密码", web.getStringExtra("title"));
        assertTrue(web.getStringExtra("url").startsWith("https://"));
        click(a, R.id.aboutMe);
        // The About text must start with the app name line followed by a version line.
        assertTrue(text(Robolectric.buildActivity(AboutMeActivity.class, next(AboutMeActivity.class)).setup().get(), R.id.text).startsWith("通话商城\n版本 "));

        // Overrides the cached hotline number so the dialled Uri can be checked.
        AppCache.getInstance().getAppConfigInfo().service_phone = "4001234567";
        click(a, R.id.servicePhone);
        // The hotline takes two positive-button clicks before the permission step. The test then
        // grants CALL_PHONE and delivers the result itself with request code 1.
        clickDialogOk();
        clickDialogOk();
        shadowOf(getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:4001234567", shadowOf(getApplication()).getNextStartedActivity().getDataString());

        click(a, R.id.logout);
        next(LoginActivity.class);
    }
}
