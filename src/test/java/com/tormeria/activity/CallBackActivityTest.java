/*
 * Tests the callback call screen in three parts. First, how a dialled number is checked and
 * rewritten. Second, how the /api/callback reply is shown. Third, how the phone's ringing,
 * off-hook and idle states move the screen along. call() builds the screen from a number extra.
 * status() runs the main looper until the server's answer appears. The placed-call test also sets
 * a cached app config, a ringback file and a contacts provider before the screen opens.
 */
package com.tormeria.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.tormeria.R;
import com.tormeria.data.bean.AppConfigInfo;
import com.tormeria.data.cache.AppCache;
import com.tormeria.util.PrefersUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The callback call screen: number rules, the /api/callback answers and the phone's call states. */
public class CallBackActivityTest extends ScreenTestBase {
    /**
     * Shown when there is no usable answer, whether no reply is queued or the server cannot be
     * reached.
     */
    static final String NETWORK = "网络异常，请检测手机网络后重试";
    final Context app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start and resume, which is where the screen checks the number and
     * places the call.
     */
    CallBackActivity call(String number) {
        Intent intent = new Intent(app, CallBackActivity.class).putExtra(CallBackActivity.KEY_PHONENUMBER, number);
        return Robolectric.buildActivity(CallBackActivity.class, intent).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits until the callback answer is on screen. */
    static String status(Activity a) throws Exception {
        // Polls up to 500 times at 10 ms, about 5 s, running the main looper, and stops as soon as
        // the status is non-empty. It returns the empty text if nothing arrived.
        for (int i = 0; i < 500 && text(a, R.id.textViewStatus).isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return text(a, R.id.textViewStatus);
    }

    @Test
    public void numberRules() throws Exception {
        // A six-digit number is rejected with a toast, and the screen finishes.
        CallBackActivity a = call("123456");
        assertEquals("号码不正确。", toast());
        assertTrue(a.isFinishing());

        replies.put("/api/callback", "{\"code\":1}");
        // With area code 010 saved, the cases show the rewrites. Seven- and eight-digit local
        // numbers get the prefix: "12345678" becomes "01012345678". "+86 (138)0000-1111" loses the
        // country code and punctuation to become "13800001111". A number with "#" is kept as is.
        CallSettingActivity setting = Robolectric.setupActivity(CallSettingActivity.class);
        type(setting, R.id.areaCode, "010");
        click(setting, R.id.save);
        String[][] cases = {{"12345678", "01012345678"}, {"1234567", "0101234567"},
                {"+86 (138)0000-1111", "13800001111"}, {"10086#123", "10086#123"}};
        for (String[] c : cases) {
            // The input number is the assertion message, so a failure names the case.
            assertEquals(c[0], c[1], text(call(c[0]), R.id.callNum));
        }
    }

    @Test
    public void placedCallbackFollowsRingingOffHookAndIdle() throws Exception {
        replies.put("/api/callback", "{\"code\":1,\"msg\":\"ok\"}");
        AppConfigInfo config = new AppConfigInfo();
        config.ringback = "http://x.example/tone/ring.mp3";
        AppConfigInfo.AdImg ad = new AppConfigInfo.AdImg();
        ad.img = "http://x.example/ad.png";
        ad.url = "http://x.example/ad";
        config.ad_config.call = Collections.singletonList(ad);
        AppCache.getInstance().setAppConfigInfo(config, "");
        // An empty file named after the ringback URL's last segment is put in the cache dir. A
        // 9000 ms media info is registered for its path, so the shadow player can prepare and play
        // it.
        File tone = new File(app.getCacheDir(), "ring.mp3");
        tone.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone.getPath()), new ShadowMediaPlayer.MediaInfo(9000, 0));
        // The contacts provider answers any lookup with one row, so the dialled number shows as
        // "Anna".
        CallFragmentTest.Rows.rows = new Object[][]{{"Anna"}};
        Robolectric.setupContentProvider(CallFragmentTest.Rows.class, ContactsContract.AUTHORITY);

        CallBackActivity a = call("13800001111");
        assertEquals("Anna", text(a, R.id.name));
        assertTrue(a.mediaPlayer.isPlaying());
        assertTrue(answer("/api/callback").getBody().readUtf8().contains("to=13800001111"));
        assertEquals("呼叫成功，正在接通，请稍候...", status(a));
        assertEquals("13800001111", PrefersUtil.getSingle().getStrValue("callback_phone", ""));
        click(a, R.id.adpng);
        // Tapping the ad opens its url as the intent data.
        assertEquals("http://x.example/ad", shadowOf(a).getNextStartedActivity().getDataString());

        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // Ringing stops the ringback. Off-hook turns the button into "end call" and clears the
        // status but keeps the screen. Idle finishes it.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(a.mediaPlayer.isPlaying());
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals("结束通话", text(a, R.id.buttonClose));
        assertEquals("", text(a, R.id.textViewStatus));
        assertFalse(a.isFinishing());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(a.isFinishing());
        // Destroying the screen releases the player, leaving it in the END state.
        a.onDestroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(a.mediaPlayer).getState());
    }

    @Test
    public void failedCallbackShowsServerMessageOrNetworkText() throws Exception {
        // Code 2 shows the server's msg. With no reply queued, or with port 1 where nothing
        // listens, the network text is shown instead.
        replies.put("/api/callback", "{\"code\":2,\"msg\":\"余额不足\"}");
        assertEquals("余额不足", status(call("13800001111")));
        replies.remove("/api/callback");
        assertEquals(NETWORK, status(call("13800001111")));
        System.setProperty("ecall.server", "http://127.0.0.1:1");
        assertEquals(NETWORK, status(call("13800001111")));
    }
}
