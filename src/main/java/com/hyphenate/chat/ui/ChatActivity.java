/*
 * Chat screen for one peer or group, built on EaseChatMessageList. Typed text and the messages
 * RedPacketUtil builds from the red-packet, transfer and card screens all go through sendMessage,
 * which marks group messages and refreshes the list. The list also refreshes on every resume and
 * on each "message_refresh" broadcast, which DemoHelper sends when messages arrive. Tapping a
 * bubble flagged as a money message opens the red packet.
 */
package com.hyphenate.chat.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.tormeria.R;
import com.tormeria.activity.BaseActivity;
import com.tormeria.activity.redpackage.SendRedPackageActivity;
import com.tormeria.activity.redpackage.UserScoreTransferActivity;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.utils.RedPacketUtil;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.EaseChatMessageList;

/**
 * 聊天页面：extras userId（对方）和 chatType（1 单聊，2 群聊）。
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Distinct request codes let onActivityResult tell which screen returned; each maps to one
     * RedPacketUtil message builder.
     */
    private static final int REQUEST_RED_PACKET = 1;
    private static final int REQUEST_TRANSFER = 2;
    private static final int REQUEST_CARD = 3;

    private String toChatUsername;
    private int chatType;
    /**
     * Comes from UserInfoCache or the contact list; it is null for an unknown peer, which the
     * title and transfer code allow for.
     */
    private EaseUser user;
    private EaseChatMessageList messageList;
    private EditText input;

    /**
     * Refreshes on any "message_refresh" broadcast, whichever conversation it concerns; it
     * dereferences messageList, so it is registered only after messageList is set.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            messageList.refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.em_activity_chat);
        toChatUsername = getIntent().getStringExtra("userId");
        // Defaults to single chat (1) when the extra is missing.
        chatType = getIntent().getIntExtra("chatType", 1);
        user = EaseUserUtils.getUserInfo(toChatUsername);
        // Example: a profile with an empty nick makes the title the raw userId.
        String title = user != null && !TextUtils.isEmpty(user.getNick()) ? user.getNick() : toChatUsername;
        setToolbarTitle(title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, UserProfileActivity.class)
                        .putExtra(UserProfileActivity.KEY_USERNAME, toChatUsername));
            }
        });

        messageList = (EaseChatMessageList) findViewById(R.id.message_list);
        // Sets up the conversation that every later refresh reads, whether from onResume or the
        // receiver.
        messageList.init(toChatUsername, chatType);
        messageList.setItemClickListener(new EaseChatMessageList.MessageListItemClickListener() {
            @Override
            public void onBubbleClick(EMMessage message) {
                // Bubbles without is_money_msg do nothing on tap.
                if (message.getBooleanAttribute("is_money_msg", false)) {
                    RedPacketUtil.openRedPacket(ChatActivity.this, chatType, message, toChatUsername, messageList);
                }
            }
        });
        input = (EditText) findViewById(R.id.et_sendmessage);
        findViewById(R.id.btn_send).setOnClickListener(this);
        findViewById(R.id.btn_red_packet).setOnClickListener(this);
        findViewById(R.id.btn_transfer).setOnClickListener(this);
        findViewById(R.id.btn_card).setOnClickListener(this);
        registerReceiver(refreshReceiver, new IntentFilter("message_refresh"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        messageList.refresh();
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send:
                String text = input.getText().toString();
                // Empty input sends nothing and keeps the field as it is.
                if (!TextUtils.isEmpty(text)) {
                    sendMessage(EMMessage.createTxtSendMessage(text, toChatUsername));
                    input.setText("");
                }
                break;
            case R.id.btn_red_packet:
                startActivityForResult(new Intent(this, SendRedPackageActivity.class)
                        .putExtra("to", toChatUsername).putExtra("type", chatType), REQUEST_RED_PACKET);
                break;
            case R.id.btn_transfer:
                startActivityForResult(new Intent(this, UserScoreTransferActivity.class)
                        .putExtra("phone", user == null ? null : user.getPhone()), REQUEST_TRANSFER);
                break;
            case R.id.btn_card:
                startActivityForResult(new Intent(this, SendCardsActivity.class)
                        .putExtra("to", toChatUsername), REQUEST_CARD);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled screens send nothing, and data is read only after a success result.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_RED_PACKET) {
            sendMessage(RedPacketUtil.createRPMessage(this, data, toChatUsername));
        } else if (requestCode == REQUEST_TRANSFER) {
            sendMessage(RedPacketUtil.createTRMessage(this, data, toChatUsername));
        } else if (requestCode == REQUEST_CARD) {
            sendMessage(RedPacketUtil.createCardMessage(this, data, toChatUsername));
        }
    }

    private void sendMessage(EMMessage message) {
        // Only 2 switches to group chat; any other value leaves the message type as created.
        if (chatType == 2) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }
        EMClient.getInstance().chatManager().sendMessage(message);
        // Sent messages appear at once, since DemoHelper broadcasts only for received ones.
        messageList.refresh();
    }
}
