/*
 * Chat row that displays card messages created by RedPacketUtil.createCardMessage. It shows the
 * card's account and nick, and loads the avatar when the message carries one.
 */
package com.hyphenate.chat.widget;

import android.content.Context;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormeria.R;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ChatRowCards extends EaseChatRow
{
  private TextView mTvNick, mTvAcct;
  private ImageView mAvatar;

  public ChatRowCards(Context context, EMMessage message, int position, BaseAdapter adapter)
  {
    super(context, message, position, adapter);
  }

  @Override
  protected void onInflateView()
  {
    // The layout is inflated only when the card flag is set, and it is chosen by direction: the
    // received layout for incoming messages, the sent layout otherwise.
    if (message.getBooleanAttribute("money_is_card_message", false))
    {
      inflater.inflate(message.direct() == EMMessage.Direct.RECEIVE ?
        R.layout.em_row_received_cards : R.layout.em_row_sent_cards, this);
    }
  }

  @Override
  protected void onFindViewById()
  {
    mAvatar = (ImageView) findViewById(R.id.iv_money_icon);
    // The ids are shared with the money layouts: the account goes in tv_transfer_received and the
    // nick in tv_money_greeting.
    mTvAcct = (TextView) findViewById(R.id.tv_transfer_received);
    mTvNick = (TextView) findViewById(R.id.tv_money_greeting);
  }

  @Override
  protected void onSetUpView()
  {
    String avatar = message.getStringAttribute("user_to_avatar", "");
    String nick = message.getStringAttribute("money_card_nick", "");
    String acct = message.getStringAttribute("money_card_acct", "");

    mTvAcct.setText(acct);
    mTvNick.setText(nick);

    // With no avatar, the image view keeps whatever its layout defines.
    if (!TextUtils.isEmpty(avatar))
    {
      ImageLoader.getInstance().displayImage(avatar, mAvatar);
    }
  }

  /**
   * Card rows have no status updates.
   */
  @Override
  protected void onUpdateView()
  {

  }

  /**
   * Tapping a card bubble has no effect.
   */
  @Override
  protected void onBubbleClick()
  {

  }
}
