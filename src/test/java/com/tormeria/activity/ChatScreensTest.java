/*
 * Tests the chat screens and what hangs off them: the user profile, text messages, red packets,
 * point transfers and contact cards. Before each test the chat session is reset, u7 is logged in
 * and bob is cached with a nick and phone. Shop endpoints answer through one Base64 reply keyed on
 * the shop path, so shop() sets whatever the next shop call returns. Screens opened from the chat
 * hand their result back through result(), which is what makes the chat send the matching message.
 */
package com.tormeria.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tormeria.R;
import com.tormeria.data.cache.UserDataCache;
import com.tormeria.activity.redpackage.OpenRedpackageActivity;
import com.tormeria.activity.redpackage.RedpackageHistoryActivity;
import com.tormeria.activity.redpackage.SendRedPackageActivity;
import com.tormeria.activity.redpackage.UserScoreTransferActivity;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.DemoHelper;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.db.DemoDBManager;
import com.hyphenate.chat.ui.ChatActivity;
import com.hyphenate.chat.ui.SendCardsActivity;
import com.hyphenate.chat.ui.UserProfileActivity;
import com.hyphenate.chat.ui.VoiceCallActivity;
import com.hyphenate.chat.utils.RedPacketUtil;
import com.hyphenate.chat.utils.UserInfoCache;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.ui.EaseShowBigImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat, red packets, point transfers, contact cards and the user profile. */
public class ChatScreensTest extends ScreenTestBase {
    /**
     * Every shop action shares this path and differs only in the act parameter. Replies are keyed
     * on the path alone, while answer(SHOP + act) checks which action was called.
     */
    static final String SHOP = "//mapi/index.php?ctl=ecall_client&act=";

    @Before
    public void logIn() {
        // Logs out any earlier session and clears cached users, so each test starts with only u7's
        // log-in and bob's cached profile.
        DemoHelper.getInstance().logout(false, null);
        UserInfoCache.getInstance().clear();
        UserDataCache.getInstance().setUserInfo("{" + LOGIN + "}");
        login("u7");
        UserInfoCache.getInstance().setUser(user("bob", "阿明", "13812345678"));
    }

    static void login(String user) {
        // The callbacks are ignored. Later asserts depend on the client being logged in right
        // after this call returns.
        EMClient.getInstance().login(user, "p", new EMCallBack() {
            public void onSuccess() {}
            public void onError(int code, String error) {}
            public void onProgress(int progress, String status) {}
        });
    }

    static EaseUser user(String name, String nick, String phone) {
        EaseUser user = new EaseUser(name);
        user.setNick(nick);
        user.setPhone(phone);
        return user;
    }

    void shop(String json) throws Exception {
        // Shop replies are the JSON encoded as Base64 on one line, NO_WRAP meaning no line breaks.
        replies.put("//mapi/index.php", Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP));
    }

    /**
     * Builds a presentOpen reply: one packet worth 5 points with `left` packets remaining, one
     * claim by 小九, and `mine` as the viewer's own claim. The branches test shows the routing: an
     * own claim such as {"score":"5"} or 0 packets left opens the history, while 1 left with "[]"
     * opens the claim screen.
     */
    static String present(int left, String mine) {
        return "{\"status\":\"1\",\"present_info\":{\"user_id\":\"7\",\"user_name\":\"13800000000\",\"memo\":\"恭喜发财\",\"score\":\"5\",\"number\":\"1\",\"last_number\":"
                + left + "},\"present_log_info\":" + mine + ",\"present_log_infos\":[{\"user_name\":\"小九\",\"score\":\"5\",\"create_time_format\":\"12-17 10:00\"}]}";
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static ChatActivity chat() {
        return open(ChatActivity.class, new Intent().putExtra("userId", "bob").putExtra("chatType", 1));
    }

    static EMMessage last(String conversation) {
        // The newest message in the conversation. An empty conversation would throw here.
        List<EMMessage> all = EMClient.getInstance().chatManager().getConversation(conversation).getAllMessages();
        return all.get(all.size() - 1);
    }

    static View lastRow(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.message_list);
        // The newest message is the list's last row.
        return list.getAdapter().getView(list.getCount() - 1, null, list);
    }

    /** Hands the screen's reply back to the chat. */
    static void result(ChatActivity chat, Intent request, Activity screen) {
        // The screen must already have finished. Its result intent is delivered to the chat as
        // RESULT_OK for the original request.
        assertTrue(screen.isFinishing());
        shadowOf(chat).receiveResult(request, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
    }

    @Test
    public void profileShowsTheUserAndOffersChatAndCallsToContactsAddToStrangers() throws Exception {
        // bob is made a contact first, so the profile hides "add" and offers chat and calls.
        DemoHelper.getInstance().getContactList().put("bob", new EaseUser("bob"));
        replies.put("/api/friend/queryFriendInfo", "{\"code\":1,\"data\":[{\"username\":\"bob\",\"nick\":\"阿明\",\"phone\":\"13800000000\",\"gender\":\"1\",\"avatar\":\"http://img.example/b.png\"}]}");
        UserProfileActivity p = open(UserProfileActivity.class, new Intent().putExtra(UserProfileActivity.KEY_USERNAME, "bob"));
        answer("/api/friend/queryFriendInfo");
        assertEquals("阿明", MoreScreensTest.text(p, R.id.remark));
        // Phones are masked to the first three and last four digits: 13800000000 becomes
        // 138****0000.
        assertEquals("138****0000", MoreScreensTest.text(p, R.id.acct));
        // Gender "1" shows the boy icon, and "2" shows the girl icon (see carol).
        assertEquals(R.drawable.ic_boy, shadowOf(((ImageView) p.findViewById(R.id.gender)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, p.findViewById(R.id.addUser).getVisibility());
        click(p, R.id.avatar);
        // Tapping the avatar opens the big image, and tapping its content closes it.
        Activity big = open(EaseShowBigImageActivity.class, next(EaseShowBigImageActivity.class));
        ((ViewGroup) big.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(big.isFinishing());
        click(p, R.id.chat);
        assertEquals("bob", next(ChatActivity.class).getStringExtra("userId"));
        // The call button's list dialog is used twice. Item 0 opens the voice call screen for bob.
        // The client is then logged out, so item 1 only toasts not_connect_to_server and starts no
        // screen.
        for (int item = 0; item < 2; item++) {
            click(p, R.id.video);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, 0);
            if (item == 0) {
                VoiceCallActivity v = open(VoiceCallActivity.class, next(VoiceCallActivity.class));
                assertEquals("bob", MoreScreensTest.text(v, R.id.tv_nick));
                assertEquals("语音通话", MoreScreensTest.text(v, R.id.tv_call_state));
                EMClient.getInstance().logout(false, null);
            }
        }
        assertEquals(p.getString(R.string.not_connect_to_server), toast());
        next(null);

        // carol is no contact and has no nick. The name falls back to the masked phone, the avatar
        // to the default, and the chat button is hidden.
        replies.put("/api/friend/queryFriendInfo", "{\"code\":1,\"data\":[{\"username\":\"carol\",\"gender\":\"2\",\"phone\":\"13912345678\"}]}");
        p = open(UserProfileActivity.class, new Intent().putExtra(UserProfileActivity.KEY_USERNAME, "carol"));
        answer("/api/friend/queryFriendInfo");
        assertEquals("139****5678", MoreScreensTest.text(p, R.id.remark));
        assertEquals(R.drawable.ic_girl, shadowOf(((ImageView) p.findViewById(R.id.gender)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ease_default_avatar, shadowOf(((ImageView) p.findViewById(R.id.avatar)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, p.findViewById(R.id.chat).getVisibility());
        // Adding sends a request through the same query path, toasts success and puts carol in the
        // contact list.
        click(p, R.id.addUser);
        answer("/api/friend/queryFriendInfo");
        assertEquals("发送请求成功，等待对方验证", toast());
        assertTrue(DemoHelper.getInstance().getContactList().containsKey("carol"));
    }

    @Test
    public void chatShowsThePartnersNickSendsTextAndOpensTheProfile() {
        ChatActivity c = chat();
        Toolbar toolbar = (Toolbar) c.findViewById(R.id.toolbar);
        // The title is bob's nick from the user cache, not his user name.
        assertEquals("阿明", toolbar.getTitle().toString());
        type(c, R.id.et_sendmessage, "你好");
        click(c, R.id.btn_send);
        assertEquals("你好", ((EMTextMessageBody) last("bob").getBody()).getMessage());
        ListView list = (ListView) c.findViewById(R.id.message_list);
        assertEquals(last("bob"), list.getAdapter().getItem(list.getCount() - 1));
        assertEquals("", MoreScreensTest.text(c, R.id.et_sendmessage));
        toolbar.performClick();
        assertEquals("bob", next(UserProfileActivity.class).getStringExtra(UserProfileActivity.KEY_USERNAME));

        // Logging in as bob delivers the message into his conversation with u7 as received. bob
        // has no conversation named after himself.
        login("bob"); // gets it at his log-in, in his own conversation with u7
        assertEquals(EMMessage.Direct.RECEIVE, last("u7").direct());
        assertEquals("你好", ((EMTextMessageBody) last("u7").getBody()).getMessage());
        assertTrue(EMClient.getInstance().chatManager().getConversation("bob").getAllMessages().isEmpty());
    }

    @Test
    public void redPacketIsSentOpenedAndListed() throws Exception {
        ChatActivity c = chat();
        click(c, R.id.btn_red_packet);
        Intent request = next(SendRedPackageActivity.class);
        // Type 1 is a single packet, which is why the packet-count row is invisible.
        assertEquals(1, request.getIntExtra("type", 0));
        SendRedPackageActivity s = open(SendRedPackageActivity.class, request);
        assertEquals(View.INVISIBLE, s.findViewById(R.id.llpackageCount).getVisibility());
        click(s, R.id.bt_card_pay);
        assertEquals("请输入红包积分", toast());
        // A long amount passes the amount check, so the next missing value, the password, is
        // reported.
        type(s, R.id.money, "12345678901");
        click(s, R.id.bt_card_pay);
        assertEquals("请输入密码", toast());
        type(s, R.id.password, "123456");
        shop("{\"status\":\"0\",\"info\":\"密码错误\"}");
        click(s, R.id.bt_card_pay);
        // The password is sent as typed, as check_pwd.
        assertTrue(answer(SHOP + "createPresent").getBody().readUtf8().contains("check_pwd=123456"));
        assertEquals("密码错误", toast());
        assertFalse(s.isFinishing());
        // Status 1 finishes the screen with the packet id. The chat then sends a message carrying
        // it as the "ID" attribute.
        shop("{\"status\":\"1\",\"present_info\":{\"id\":\"p1\"}}");
        click(s, R.id.bt_card_pay);
        answer(SHOP + "createPresent");
        result(c, request, s);
        assertEquals("p1", last("bob").getStringAttribute("ID", ""));

        shop(present(1, "[]"));
        ListView list = (ListView) c.findViewById(R.id.message_list);
        // Tapping the packet message calls presentOpen. One packet is left and there is no own
        // claim, so the claim screen opens with the memo.
        list.performItemClick(null, list.getCount() - 1, 0);
        answer(SHOP + "presentOpen");
        OpenRedpackageActivity o = open(OpenRedpackageActivity.class, next(OpenRedpackageActivity.class));
        assertEquals("恭喜发财", MoreScreensTest.text(o, R.id.remarks));
        shop("{\"status\":\"1\",\"info\":\"领取成功\"}");
        click(o, R.id.kai);
        answer(SHOP + "doPresentOpen");
        assertEquals("领取成功", toast());
        // A successful claim records u7 as money_receiver_id on the packet message.
        assertEquals("u7", last("bob").getStringAttribute("money_receiver_id", ""));

        shop(present(0, "{}"));
        // History sums the packets and points into its header and lists each claim.
        RedpackageHistoryActivity h = open(RedpackageHistoryActivity.class, next(RedpackageHistoryActivity.class));
        answer(SHOP + "presentOpen");
        assertEquals("1个红包共5积分", MoreScreensTest.text(h, R.id.des));
        ListView l = (ListView) h.findViewById(R.id.list);
        View row = l.getAdapter().getView(0, null, l);
        assertEquals("小九", text(row, R.id.nick));
        assertEquals("5积分", text(row, R.id.money));
    }

    @Test
    public void redPacketBranchesAndGroupAcks() throws Exception {
        // Opened without extras, the send screen finishes at once.
        assertTrue(open(SendRedPackageActivity.class, new Intent()).isFinishing());
        ChatActivity c = chat();
        EMMessage m = EMMessage.createTxtSendMessage("[红包]", "g1");
        m.setChatType(EMMessage.ChatType.GroupChat);
        m.setAttribute("ID", "p2");
        String[] answers = {"{\"status\":\"0\",\"info\":\"红包不存在\"}", present(1, "{\"score\":\"5\"}"), present(0, "[]"), present(1, "[]")};
        Class<?>[] screens = {null, RedpackageHistoryActivity.class, RedpackageHistoryActivity.class, OpenRedpackageActivity.class};
        Intent intent = null;
        for (int i = 0; i < answers.length; i++) {
            shop(answers[i]);
            // Each round queues one reply and opens the same group packet. Status 0 toasts the
            // error and starts no screen, matching the null in screens.
            RedPacketUtil.openRedPacket(c, 2, m, "g1", null);
            answer(SHOP + "presentOpen");
            intent = next(screens[i]);
        }
        assertEquals("红包不存在", toast());
        // intent comes from the last round, the one that opened the claim screen.
        OpenRedpackageActivity o = open(OpenRedpackageActivity.class, intent);
        shop("{\"status\":\"0\",\"info\":\"已经领过了\"}");
        click(o, R.id.kai);
        answer(SHOP + "doPresentOpen");
        assertEquals("已经领过了", toast());
        assertFalse(o.isFinishing());
        shop("{\"status\":\"1\",\"info\":\"领取成功\"}");
        click(o, R.id.kai);
        answer(SHOP + "doPresentOpen");
        // In a group, a successful claim adds a message to g1 flagged is_open_money_msg and
        // broadcasts "message_refresh".
        assertTrue(last("g1").getBooleanAttribute("is_open_money_msg", false));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("message_refresh", sent.get(sent.size() - 1).getAction());

        shop("{\"status\":\"0\",\"info\":\"红包不存在\"}");
        RedpackageHistoryActivity h = open(RedpackageHistoryActivity.class, next(RedpackageHistoryActivity.class));
        answer(SHOP + "presentOpen");
        // History finishes itself when presentOpen returns status 0.
        assertTrue(h.isFinishing());

        // Group-claim acks arrive as command messages. One naming another receiver (u9) adds a
        // notice to that group's conversation. One naming the logged-in user u7 adds nothing.
        for (String receiver : new String[]{"u9", "u7"}) {
            EMMessage ack = EMMessage.createSendMessage(EMMessage.Type.CMD);
            ack.addBody(new EMCmdMessageBody("refresh_group_money_action"));
            ack.setAttribute("money_receiver_id", receiver);
            ack.setAttribute("money_receiver", receiver + "昵称");
            ack.setAttribute("money_from_group_id", "g-" + receiver);
            EMClient.getInstance().chatManager().onMessagesArrived(Collections.singletonList(ack));
        }
        assertEquals("u9昵称", last("g-u9").getStringAttribute("money_receiver", ""));
        assertTrue(EMClient.getInstance().chatManager().getConversation("g-u7").getAllMessages().isEmpty());
    }

    @Test
    public void pointsAreTransferredFromTheChat() throws Exception {
        ChatActivity c = chat();
        click(c, R.id.btn_transfer);
        Intent request = next(UserScoreTransferActivity.class);
        UserScoreTransferActivity t = open(UserScoreTransferActivity.class, request);
        click(t, R.id.transfer);
        assertEquals("请输入转账金额", toast());
        type(t, R.id.money, "8");
        click(t, R.id.transfer);
        assertEquals("请输入转账密码", toast());
        type(t, R.id.password, "123456");
        shop("{\"status\":\"0\",\"info\":\"余额不足\"}");
        click(t, R.id.transfer);
        // The transfer is addressed by bob's phone from the user cache, not his user name.
        assertTrue(answer(SHOP + "doUserMoneyTransfer").getBody().readUtf8().contains("to_user_name=13812345678"));
        assertEquals("余额不足", toast());
        shop("{\"status\":\"1\",\"info\":\"ok\"}");
        click(t, R.id.transfer);
        answer(SHOP + "doUserMoneyTransfer");
        result(c, request, t);
        // A successful transfer sends the text "[转账]" followed by the amount and "积分".
        assertEquals("[转账]8积分", ((EMTextMessageBody) last("bob").getBody()).getMessage());
    }

    @Test
    public void contactCardIsPickedConfirmedAndShownBothWays() throws Exception {
        // carol is stored without a phone. The query reply supplies the number the card shows.
        DemoDBManager.getInstance().saveContact(user("carol", "小卡", null)); // stored in an earlier session
        replies.put("/api/friend/queryFriendInfo", "{\"code\":1,\"data\":[{\"username\":\"carol\",\"nick\":\"小卡\",\"phone\":\"13912345678\"}]}");
        ChatActivity c = chat();
        click(c, R.id.btn_card);
        Intent request = next(SendCardsActivity.class);
        SendCardsActivity s = open(SendCardsActivity.class, request);
        answer("/api/friend/queryFriendInfo");
        ListView list = (ListView) s.findViewById(R.id.list);
        list.performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking a contact asks for confirmation, naming the nick.
        assertEquals("确认把名片发送给 小卡?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the confirm click before the result is read.
        ShadowLooper.idleMainLooper();
        result(c, request, s);
        View row = lastRow(c);
        // A card row shows the nick in the greeting view and the number in the received view.
        assertEquals("小卡", text(row, R.id.tv_money_greeting));
        assertEquals("13912345678", text(row, R.id.tv_transfer_received));

        // An incoming card is built from nick and account extras, marked as from bob and received,
        // then delivered like any arriving message.
        EMMessage in = RedPacketUtil.createCardMessage(c, new Intent().putExtra("money_card_nick", "阿强").putExtra("money_card_acct", "137"), "u7");
        in.setFrom("bob");
        in.setDirection(EMMessage.Direct.RECEIVE);
        EMClient.getInstance().chatManager().onMessagesArrived(Collections.singletonList(in));
        ShadowLooper.idleMainLooper();
        row = lastRow(c);
        assertEquals("阿强", text(row, R.id.tv_money_greeting));
        assertEquals("137", text(row, R.id.tv_transfer_received));
        login("bob");
        // bob's session shows none of the contacts stored during u7's, carol included.
        assertTrue(DemoHelper.getInstance().getContactList().isEmpty());
    }
}
