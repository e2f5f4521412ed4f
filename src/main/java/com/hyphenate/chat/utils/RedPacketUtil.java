/*
 * Builds outgoing chat text messages whose attributes mark them as red packet, transfer or card
 * messages, and handles opening red packets. The attribute keys are the contract with the readers:
 * ChatRowCards checks the card flag, openRedPacket reads the red packet ID, and
 * receiveRedPacketAckMessage reads the keys that sendRedPacketAckMessage writes. Opening a red
 * packet in a group sends a CMD message with sender and receiver details. On success the sender
 * saves a local record message; other members rebuild the same record when the command reaches
 * them. openRedPacket posts the packet ID with cached user details to a server, decodes its Base64
 * JSON reply and starts either the open screen or the history screen.
 */
package com.hyphenate.chat.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.tormeria.R;
import com.tormeria.activity.redpackage.OpenRedpackageActivity;
import com.tormeria.activity.redpackage.RedpackageHistoryActivity;
import com.tormeria.data.cache.UserDataCache;
import com.tormeria.http.HttpCallBackListener;
import com.tormeria.http.HttpRequest;
import com.tormeria.http.HttpResult;
import com.tormeria.util.ToastUtil;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.widget.EaseChatMessageList;

import java.util.HashMap;
import java.util.UUID;

/**
 * Helpers for red packet, transfer and card chat messages.
 */
public class RedPacketUtil
{
  /**
   * The body is a fixed prefix plus the greeting, and is_money_msg is the flag that marks the
   * message as a red packet. The ID extra is stored under ID, which openRedPacket later sends to
   * the server as present_id.
   */
  public static EMMessage createRPMessage(Context context, Intent data, String toChatUsername)
  {
    String greetings = data.getStringExtra("money_greeting");
    String moneyID = data.getStringExtra("ID");
    String specialReceiveId = data.getStringExtra("money_receiver_id");
    String redPacketType = data.getStringExtra("red_packet_type");

    EMMessage message = EMMessage.createTxtSendMessage("[示例红包]" + greetings, toChatUsername);
    message.setAttribute("is_money_msg", true);
    message.setAttribute("money_sponsor_name", "示例红包");
    // 红包祝福语&ID
    message.setAttribute("money_greeting", greetings);
    message.setAttribute("ID", moneyID);

    // red packet's type
    message.setAttribute("money_type_special", redPacketType);

    // The receiver comes from the money_receiver_id extra but is stored under a different key,
    // special_money_receiver_id.
    message.setAttribute("special_money_receiver_id", specialReceiveId);

    return message;
  }

  /**
   * The amount is formatted into a string resource to make the body text. Amount and time are also
   * stored as attributes, so a row can show them without parsing the body.
   */
  public static EMMessage createTRMessage(Context context, Intent data, String toChatUsername)
  {
    String transferAmount = data.getStringExtra("money_transfer_amount");
    String transferTime = data.getStringExtra("money_transfer_time");

    EMMessage message = EMMessage.createTxtSendMessage(
      String.format(context.getResources().getString(R.string.easemob_transfer_packet),
        transferAmount), toChatUsername);

    message.setAttribute("money_is_transfer_message", true);

    message.setAttribute("money_transfer_amount", transferAmount);
    message.setAttribute("money_transfer_time", transferTime);

    return message;
  }

  /**
   * The body is the card string resource formatted with the nick. The money_is_card_message flag
   * is what ChatRowCards checks before it inflates a card layout.
   */
  public static EMMessage createCardMessage(Context context, Intent data, String toChatUsername)
  {
    String nick = data.getStringExtra("money_card_nick");
    String acct = data.getStringExtra("money_card_acct");
    String userId = data.getStringExtra("card_user_id");
    String imid = data.getStringExtra("card_user_imid");
    String avatar = data.getStringExtra("user_to_avatar");

    EMMessage message = EMMessage.createTxtSendMessage(String
      .format(context.getResources().getString(R.string.easemob_cards_packet), nick), toChatUsername);

    message.setAttribute("money_is_card_message", true);

    // The avatar is set only when it is non-empty, so readers must supply a default; ChatRowCards
    // reads it with "" and then skips loading an image.
    if (!TextUtils.isEmpty(avatar))
    {
      message.setAttribute("user_to_avatar", avatar);
    }

    message.setAttribute("money_card_nick", nick);
    message.setAttribute("money_card_acct", acct);
    message.setAttribute("card_user_id", userId);
    message.setAttribute("card_user_imid", imid);

    return message;
  }

  /**
   * Sends a group CMD message with action refresh_group_money_action to the group the red packet
   * went to, which is the original message's getTo(). The local record is saved only after the
   * send succeeds, and then callBack.onSuccess runs; errors are passed straight to callBack.
   * callBack must be non-null because both paths call it.
   */
  public static void sendRedPacketAckMessage(final EMMessage message, final String senderImName, final String senderNick, String receiverName,
                                             final String receiverNick, final EMCallBack callBack)
  {
    final EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
    cmdMsg.setChatType(EMMessage.ChatType.GroupChat);

    EMCmdMessageBody cmdBody = new EMCmdMessageBody("refresh_group_money_action");

    cmdMsg.addBody(cmdBody);
    cmdMsg.setReceipt(message.getTo());

    cmdMsg.setAttribute("is_open_money_msg", true);
    cmdMsg.setAttribute("money_sender", senderNick);
    cmdMsg.setAttribute("money_receiver", receiverNick);

    cmdMsg.setAttribute("money_sender_id", senderImName);
    cmdMsg.setAttribute("money_receiver_id", receiverName);
    // The group id is repeated as an attribute so receiveRedPacketAckMessage can address its
    // record from the payload alone.
    cmdMsg.setAttribute("money_from_group_id", message.getTo());

    cmdMsg.setMessageStatusCallback(new EMCallBack()
    {
      @Override
      public void onSuccess()
      {
        // store a local record of the opened red packet in the group chat
        EMMessage sendMessage = EMMessage.createTxtSendMessage("红包领取记录", message.getTo());
        sendMessage.setChatType(EMMessage.ChatType.GroupChat);
        sendMessage.setFrom(message.getFrom());
        sendMessage.setTo(message.getTo());
        // A fresh random id keeps the saved record from sharing the CMD message's id.
        sendMessage.setMsgId(UUID.randomUUID().toString());
        // The record takes the command's time, so it sorts at the moment the packet was opened.
        sendMessage.setMsgTime(cmdMsg.getMsgTime());
        sendMessage.setUnread(false);
        sendMessage.setDirection(EMMessage.Direct.SEND);
        sendMessage.setAttribute("is_open_money_msg", true);
        sendMessage.setAttribute("money_sender", senderNick);
        sendMessage.setAttribute("money_receiver", receiverNick);
        sendMessage.setAttribute("money_sender_id", senderImName);
        // saveMessage only stores the record in the local conversation; nothing more is sent.
        EMClient.getInstance().chatManager().saveMessage(sendMessage);
        callBack.onSuccess();
      }

      @Override
      public void onError(int code, String error)
      {
        callBack.onError(code, error);
      }

      @Override
      public void onProgress(int progress, String status)
      {

      }
    });

    EMClient.getInstance().chatManager().sendMessage(cmdMsg);
  }

  /**
   * Runs on devices that receive the command and turns its attributes into a locally saved group
   * record. Missing attributes read as "". Nothing is saved when the current user is the receiver
   * id named in the command.
   */
  public static void receiveRedPacketAckMessage(EMMessage message)
  {
    String senderNick = message.getStringAttribute("money_sender", "");
    String receiverNick = message.getStringAttribute("money_receiver", "");
    String senderId = message.getStringAttribute("money_sender_id", "");
    String receiverId = message.getStringAttribute("money_receiver_id", "");
    String groupId = message.getStringAttribute("money_from_group_id", "");
    String currentUser = EMClient.getInstance().getCurrentUser();

    if (!currentUser.equals(receiverId))
    {
      EMMessage msg = EMMessage.createTxtSendMessage("红包领取记录", groupId);

      msg.setChatType(EMMessage.ChatType.GroupChat);
      msg.setFrom(message.getFrom());
      // Without a money_from_group_id attribute, the record falls back to the command's own
      // recipient. This overrides the "" recipient that createTxtSendMessage was given above.
      if (TextUtils.isEmpty(groupId))
      {
        msg.setTo(message.getTo());
      }
      else
      {
        msg.setTo(groupId);
      }

      msg.setMsgId(UUID.randomUUID().toString());
      msg.setMsgTime(message.getMsgTime());
      // Marking it RECEIVE and read makes the record appear as an incoming message without raising
      // the unread count.
      msg.setDirection(EMMessage.Direct.RECEIVE);
      msg.setUnread(false);
      msg.setAttribute("is_open_money_msg", true);
      msg.setAttribute("money_sender", senderNick);
      msg.setAttribute("money_receiver", receiverNick);
      msg.setAttribute("money_sender_id", senderId);
      EMClient.getInstance().chatManager().saveMessage(msg);
    }
  }

  /**
   * Asks the server about the red packet, then shows either the open screen or its history.
   */
  public static void openRedPacket(final FragmentActivity activity, final int chatType, final EMMessage message,
                                   final String toChatUsername, final EaseChatMessageList messageList)
  {
    // This is the ID attribute written by createRPMessage; it is "" if that attribute is missing.
    final String moneyId = message.getStringAttribute("ID", "");

    String url = "https://www.redpacket.example//mapi/index.php?ctl=ecall_client&act=presentOpen";
    HashMap<String, String> ps = new HashMap<>();
    // The user fields come from UserDataCache, so its user info must already be loaded or these
    // lines fail before any request is made.
    ps.put("user_id", UserDataCache.getInstance().getUserInfo().user.id);
    ps.put("present_id", moneyId);
    ps.put("ecall_user_id", UserDataCache.getInstance().getUserInfo().user.id);
    ps.put("ecall_user_name", UserDataCache.getInstance().getUserInfo().user.phone);
    ps.put("ecall_user_pwd", UserDataCache.getInstance().getMD5Password());

    HttpRequest.getInstance().simplePost(url, ps, new HttpCallBackListener<String>()
    {
      @Override
      public void onBack(HttpResult<String> httpResult)
      {
        String text = httpResult.text;
        // An empty response body does nothing: no toast and no screen.
        if (!TextUtils.isEmpty(text))
        {
          // the response body is Base64-encoded JSON
          JSONObject json = JSONObject.parseObject(new String(Base64.decode(httpResult.text, Base64.DEFAULT)));
          // Only a status of "1" counts as success; any other value shows the server's info text
          // as a toast.
          if (!"1".equals(json.getString("status")))
          {
            ToastUtil.show(json.getString("info"));
          }
          else
          {
            JSONObject present_info = json.getJSONObject("present_info");
            String senderImId = message.getFrom();
            String senderNickname = present_info.getString("user_name");
            String memo = present_info.getString("memo");

            // The open screen is chosen only when present_log_info is not a JSON object and
            // last_number is above 0. For example, last_number 3 with no log object opens the
            // packet, while last_number 0 or a log object leads to history.
            if (!(json.get("present_log_info") instanceof JSONObject) && present_info.getIntValue("last_number") > 0)
            {
              Intent intent = new Intent(activity, OpenRedpackageActivity.class);
              intent.putExtra("redpackageId", moneyId);
              intent.putExtra("message", message);
              intent.putExtra("chatType", chatType);
              intent.putExtra("toChatUsername", toChatUsername);
              intent.putExtra("senderImId", senderImId);
              intent.putExtra("memo", memo);
              intent.putExtra("senderNickname", senderNickname);
              activity.startActivity(intent);
            }
            else
            {
              Intent intent = new Intent(activity, RedpackageHistoryActivity.class);
              intent.putExtra("redpackageId", moneyId);
              intent.putExtra("senderId", senderImId);
              intent.putExtra("senderNickname", senderNickname);
              intent.putExtra("memo", memo);
              // History gets the present_log_infos array, a different key from the
              // present_log_info checked above.
              intent.putExtra("log_list", json.getJSONArray("present_log_infos"));
              activity.startActivity(intent);
            }
          }
        }
      }
    });
  }
}
