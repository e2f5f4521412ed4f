/*
 * Drives the sign-up, log-in, phone-validation and card-recharge screens through their views.
 * Before each click, a server reply is queued in replies under its API path. answer(path) then
 * gives the request the app sent, whose body is checked. next(...) gives the intent of the screen
 * that was started. Validation messages are checked as toasts, and the cached password and account
 * in UserDataCache are checked because later screens read them.
 */
package com.tormeria.activity;

import android.content.Intent;
import android.widget.TextView;

import com.tormeria.R;
import com.tormeria.data.cache.UserDataCache;
import com.tormeria.util.EncryptionUtil;
import com.hyphenate.chat.EMClient;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up, log-in, phone validation and card recharge through their screens. */
public class AccountTest extends ScreenTestBase {

    /**
     * Each case row holds one value per field, then the expected toast. For example, {"1380000",
     * "", "请填写正确的手机号码。"} types 1380000 into the name field and nothing into the password, clicks,
     * and expects the wrong-number toast. Rows must therefore have fields.length + 1 entries.
     */
    void checks(android.app.Activity a, int button, int[] fields, String[][] cases) {
        for (String[] c : cases) {
            for (int i = 0; i < fields.length; i++) type(a, fields[i], c[i]);
            click(a, button);
            assertEquals(c[fields.length], toast());
        }
    }

    @Test
    public void signUp() throws Exception {
        RegisterActivity a = Robolectric.setupActivity(RegisterActivity.class);
        checks(a, R.id.submit, new int[]{R.id.regist_editname, R.id.regist_pwd}, new String[][]{{"", "", "请填写注册号码。"},
                {"1380000", "", "请填写正确的手机号码。"}, {"13800000001", "", "请填写密码。"}, {"13800000001", "12345", "请填写6-20位的密码。"}});
        // The name field still holds 13800000001 from the last case row, so only the password
        // needs a valid six-digit value.
        type(a, R.id.regist_pwd, "654321");
        replies.put("/api/register", "{\"code\":0,\"msg\":\"该手机号已注册\"}");
        click(a, R.id.submit);
        // Sign-up sends the password as typed, while log-in sends its MD5 (see logIn).
        assertTrue(answer("/api/register").getBody().readUtf8().contains("pwd=654321"));
        assertEquals("该手机号已注册", toast());

        // Code 1 brings up a dialog, and its OK button opens the log-in screen.
        replies.put("/api/register", "{\"code\":1}");
        click(a, R.id.submit);
        answer("/api/register");
        clickDialogOk();
        next(LoginActivity.class);

        // Code 2 with the LOGIN fields opens validation for user "7" and caches the password for
        // that screen's later log-in.
        replies.put("/api/register", "{\"code\":2," + LOGIN + "}");
        click(a, R.id.submit);
        answer("/api/register");
        assertEquals("7", next(ValidateActivity.class).getStringExtra("userId"));
        assertEquals("654321", UserDataCache.getInstance().getPassword());
    }

    @Test
    public void logIn() throws Exception {
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        type(a, R.id.login_phone, "13800000000");
        type(a, R.id.login_pwd, "123456");
        replies.put("/api/login", "{\"code\":0,\"msg\":\"密码错误\"}");
        click(a, R.id.login);
        assertTrue(answer("/api/login").getBody().readUtf8().contains("pwd=" + EncryptionUtil.md5Encode("123456")));
        assertEquals("密码错误", toast());
        next(null);

        replies.put("/api/login", "{\"code\":2," + LOGIN + "}");
        click(a, R.id.login);
        answer("/api/login");
        assertEquals("13800000000", next(ValidateActivity.class).getStringExtra("phone"));
        assertEquals("123456", UserDataCache.getInstance().getPassword()); // ValidateActivity logs in with it

        replies.put("/api/login", "{\"code\":1," + LOGIN + "}");
        click(a, R.id.login);
        answer("/api/login");
        // Code 1 opens the main screen with new-task and clear-task flags, caches the account and
        // logs the chat client in.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next(MainActivity.class).getFlags());
        assertEquals("13800000000", UserDataCache.getInstance().getAccount());
        assertTrue(EMClient.getInstance().isLoggedInBefore());
    }

    @Test
    public void validation() throws Exception {
        // Set first because the validation screen logs in with the cached password after a
        // successful bind (see the last step).
        UserDataCache.getInstance().setPassword("123456");
        Intent intent = new Intent().putExtra("phone", "13800000000").putExtra("userId", "7");
        ValidateActivity a = Robolectric.buildActivity(ValidateActivity.class, intent).setup().get();
        TextView resend = (TextView) a.findViewById(R.id.relayCode);
        // The bind reply's message goes into the err_lable text, not a toast.
        replies.put("/api/bind", "{\"code\":1,\"msg\":\"验证码已发送\"}");
        type(a, R.id.edit_phone, "13900000000");
        click(a, R.id.relayCode);
        answer("/api/bind");
        assertEquals("验证码已发送", ((TextView) a.findViewById(R.id.err_lable)).getText().toString());
        assertFalse(resend.isEnabled() || a.findViewById(R.id.edit_phone).isEnabled());
        // The countdown starts at 59 with both the resend button and the phone field disabled. 60
        // s of looper time re-enables both.
        assertEquals("重新获取(59)", resend.getText().toString());
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(resend.isEnabled() && a.findViewById(R.id.edit_phone).isEnabled());

        type(a, R.id.edit_validate, "0000");
        replies.put("/api/submitBind", "{\"code\":0,\"msg\":\"验证码错误\"}");
        click(a, R.id.submit);
        answer("/api/submitBind");
        assertEquals("验证码错误", toast());

        replies.put("/api/submitBind", "{\"code\":1}");
        replies.put("/api/login", "{\"code\":1," + LOGIN + "}");
        click(a, R.id.submit);
        // The bind is submitted for 13900000000, the number typed on this screen, not the
        // 13800000000 from the intent.
        assertTrue(answer("/api/submitBind").getBody().readUtf8().contains("phone=13900000000")); // where the code went
        answer("/api/login");
        next(MainActivity.class);
    }

    @Test
    public void rechargeFromLogin() throws Exception {
        // The recharge screen is reached from log-in, and the intent the button started is used to
        // build it.
        click(Robolectric.setupActivity(LoginActivity.class), R.id.recharge);
        RechargeActivity a = Robolectric.buildActivity(RechargeActivity.class, next(RechargeActivity.class)).setup().get();
        // Checks run in this order: all empty, then phone, card number, card password. For
        // example, card "800" fails only the number check.
        checks(a, R.id.bt_card_pay, new int[]{R.id.card_phone, R.id.card_number, R.id.card_password}, new String[][]{
                {"", "", "", "请先填写手机号码、充值卡卡号、充值卡密码。"}, {"1380", "80000001", "111111", "请输入正确的手机号码。"},
                {"13800000000", "800", "111111", "请输入正确的卡号。"}, {"13800000000", "80000001", "111", "请输入正确的卡号密码。"}});
        // After the last case the phone and card number are valid, so only the password is fixed.
        type(a, R.id.card_password, "111111");
        // Code 2 shows the server message and opens validation.
        replies.put("/api/recharge/card", "{\"code\":2,\"msg\":\"请先验证手机\"," + LOGIN + "}");
        click(a, R.id.bt_card_pay);
        answer("/api/recharge/card");
        assertEquals("请先验证手机", toast());
        next(ValidateActivity.class);

        // Code 1 toasts success and finishes the screen.
        replies.put("/api/recharge/card", "{\"code\":1}");
        click(a, R.id.bt_card_pay);
        answer("/api/recharge/card");
        assertEquals("充值成功", toast());
        assertTrue(a.isFinishing());

        // Code 3 brings up a dialog whose OK leads to log-in.
        replies.put("/api/recharge/card", "{\"code\":3}");
        click(a, R.id.bt_card_pay);
        answer("/api/recharge/card");
        clickDialogOk();
        next(LoginActivity.class);
    }
}
