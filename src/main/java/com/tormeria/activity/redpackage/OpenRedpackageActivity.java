/*
 * Shows a received red packet's sender avatar, nickname and memo, and claims the packet when the
 * open button is tapped. openRedpackage posts the user's credentials and the packet id to the
 * server and decodes a reply that is JSON in Base64. On status "1" it notifies the sender through
 * chat and then opens RedpackageHistoryActivity with the packet details before closing. If
 * chatType is 1, the notice is a text message carrying packet attributes; otherwise it is an
 * acknowledgement built from the original message. Any other status only shows the server's info
 * text.
 */
package com.tormeria.activity.redpackage;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.tormeria.R;
import com.tormeria.activity.BaseActivity;
import com.tormeria.data.cache.UserDataCache;
import com.tormeria.http.HttpCallBackListener;
import com.tormeria.http.HttpRequest;
import com.tormeria.http.HttpResult;
import com.tormeria.util.ToastUtil;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.DemoHelper;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.utils.RedPacketUtil;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

public class OpenRedpackageActivity extends BaseActivity {

    /**
     * Defaults to 1 when the extra is missing; it selects how a successful claim is announced.
     */
    private int chatType;
    private String toChatUsername;

    private String redpackageId;
    private String senderImId;
    private String senderNickname;
    private String memo;

    private ImageView avatar;
    private TextView nick;
    private TextView remarks;
    private ImageView kai;

    /**
     * The original packet message; only the acknowledgement path for chat types other than 1 uses
     * it.
     */
    private EMMessage message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_redpackage);

        message = getIntent().getParcelableExtra("message");
        chatType = getIntent().getIntExtra("chatType", 1);
        toChatUsername = getIntent().getStringExtra("toChatUsername");

        redpackageId = getIntent().getStringExtra("redpackageId");
        senderImId = getIntent().getStringExtra("senderImId");
        senderNickname = getIntent().getStringExtra("senderNickname");
        memo = getIntent().getStringExtra("memo");

        avatar = (ImageView) findViewById(R.id.avatar);
        nick = (TextView) findViewById(R.id.nick);
        remarks = (TextView) findViewById(R.id.remarks);
        kai = (ImageView) findViewById(R.id.kai);

        // The avatar is loaded only when the sender is in the local contact list; otherwise the
        // image view is left as it is.
        EaseUser user = DemoHelper.getInstance().getContactList().get(senderImId);
        if (user != null) {
            ImageLoader.getInstance().displayImage(user.getAvatar(), avatar);
        }
        nick.setText(senderNickname);
        remarks.setText(memo);
        kai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRedpackage(redpackageId);
            }
        });
    }

    private void openRedpackage(String packageId) {
        String url = "https://www.shop.example//mapi/index.php?ctl=ecall_client&act=doPresentOpen";
        HashMap<String, String> ps = new HashMap<String, String>();
        // user_id and ecall_user_id both carry the cached user id, and the password sent is the
        // cached MD5 value.
        ps.put("user_id", UserDataCache.getInstance().getUserInfo().user.id);
        ps.put("present_id", packageId);
        ps.put("ecall_user_id", UserDataCache.getInstance().getUserInfo().user.id);
        ps.put("ecall_user_name", UserDataCache.getInstance().getUserInfo().user.phone);
        ps.put("ecall_user_pwd", UserDataCache.getInstance().getMD5Password());
        HttpRequest.getInstance().simplePost(url, ps, new HttpCallBackListener<String>() {
            @Override
            public void onBack(HttpResult<String> httpResult) {
                String text = httpResult.text;
                // An empty reply is ignored with no message, and the screen stays open so the
                // button can be tapped again.
                if (!TextUtils.isEmpty(text)) {
                    // The reply body is Base64 text; e.g. eyJzdGF0dXMiOiIxIn0= decodes to
                    // {"status":"1"}, which counts as success.
                    JSONObject jsonObject = JSONObject.parseObject(new String(Base64.decode(httpResult.text, Base64.DEFAULT)));
                    if ("1".equals(jsonObject.getString("status"))) {

                        String receiverId = EMClient.getInstance().getCurrentUser();
                        // The name shown to the sender falls back from nickname to username to the
                        // raw IM id; e.g. an empty nickname with username u1 gives u1.
                        String nick = receiverId;
                        EaseUser userInfo = EaseUserUtils.getUserInfo(receiverId);
                        if (userInfo != null) {
                            if (TextUtils.isEmpty(userInfo.getNick())) {
                                nick = userInfo.getUsername();
                            } else {
                                nick = userInfo.getNick();
                            }
                        }
                        if (chatType == 1) {
                            // The text reads "<nick>领取了你的红包" and goes to the current conversation,
                            // while the attributes carry the names and ids of both sides.
                            EMMessage message = EMMessage.createTxtSendMessage(String.format("%1$s领取了你的红包", nick), toChatUsername);
                            message.setAttribute("is_open_money_msg", true);
                            message.setAttribute("money_receiver", nick);
                            message.setAttribute("money_sender", senderNickname);
                            message.setAttribute("money_sender_id", senderImId);
                            message.setAttribute("money_receiver_id", receiverId);
                            EMClient.getInstance().chatManager().sendMessage(message);
                        } else {
                            // The local message above shadows the field, so this branch reaches
                            // the original through OpenRedpackageActivity.this.message; on success
                            // a message_refresh broadcast is sent, and errors and progress are
                            // ignored.
                            RedPacketUtil.sendRedPacketAckMessage(OpenRedpackageActivity.this.message, senderImId, senderNickname, receiverId, nick, new EMCallBack() {
                                @Override
                                public void onSuccess() {
                                    sendBroadcast(new Intent("message_refresh"));
                                }

                                @Override
                                public void onError(int i, String s) {

                                }

                                @Override
                                public void onProgress(int i, String s) {

                                }
                            });
                        }

                        // The history screen starts before this one finishes, so the user lands on
                        // the claim results.
                        Intent intent = new Intent(context, RedpackageHistoryActivity.class);
                        intent.putExtra("redpackageId", packageId);
                        intent.putExtra("senderId", senderImId);
                        intent.putExtra("senderNickname", senderNickname);
                        intent.putExtra("memo", memo);
                        startActivity(intent);

                        ToastUtil.show(jsonObject.getString("info"));
                        finish();

                    } else {
                        ToastUtil.show(jsonObject.getString("info"));
                    }
                }
            }
        });
    }

}
