/*
 * ListView that shows one conversation. init looks up the conversation for the peer. refresh
 * rebuilds the message list from it, keeping only text messages, then notifies the adapter and
 * scrolls to the last item. getView builds a row per message: ChatRowCards when
 * money_is_card_message is set, TextRow otherwise. A tap hands the tapped message to the listener
 * set through setItemClickListener.
 */
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.widget.ChatRowCards;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;

import java.util.ArrayList;
import java.util.List;

/**
 * The text messages of a conversation: cards as ChatRowCards, the others as text (sent ones right).
 */
public class EaseChatMessageList extends ListView {
    private EMConversation conversation;
    /**
     * Replaced, not cleared, on each refresh; the adapter and the click handler always read the
     * current list.
     */
    private List<EMMessage> messages = new ArrayList<>();
    private MessageListItemClickListener itemClickListener;

    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EMMessage message = messages.get(position);
            // convertView is not reused: every call builds a new row, and setUpView then fills it.
            EaseChatRow row = message.getBooleanAttribute("money_is_card_message", false)
                    ? new ChatRowCards(getContext(), message, position, this)
                    : new TextRow(getContext(), message, position, this);
            row.setUpView(message, position);
            return row;
        }
    };

    public EaseChatMessageList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps made before a listener is set are ignored.
                if (itemClickListener != null) {
                    itemClickListener.onBubbleClick(messages.get(position));
                }
            }
        });
    }

    public void init(String toChatUsername, int chatType) {
        // refresh reads this field, so init must run before any refresh.
        conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername);
        refresh();
    }

    /** Re-reads the conversation, CMD messages left out, and shows the newest. */
    public void refresh() {
        messages = new ArrayList<>();
        for (EMMessage message : conversation.getAllMessages()) {
            // Only TXT messages pass, so the card rows getView shows are text messages carrying
            // the card attribute.
            if (message.getType() == EMMessage.Type.TXT) {
                messages.add(message);
            }
        }
        adapter.notifyDataSetChanged();
        setSelection(messages.size() - 1);
    }

    public void setItemClickListener(MessageListItemClickListener listener) {
        itemClickListener = listener;
    }

    public interface MessageListItemClickListener {
        void onBubbleClick(EMMessage message);
    }

    /**
     * Minimal row: a TextView added in onInflateView and filled in onSetUpView; the find, update
     * and click hooks do nothing.
     */
    private static class TextRow extends EaseChatRow {
        private TextView text;

        TextRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
            super(context, message, position, adapter);
        }

        @Override
        protected void onInflateView() {
            text = new TextView(context);
            addView(text);
        }

        @Override
        protected void onFindViewById() {
        }

        @Override
        protected void onSetUpView() {
            // The side is decided each time the row is set up; the body cast to EMTextMessageBody
            // relies on refresh keeping only TXT messages.
            setGravity(message.direct() == EMMessage.Direct.SEND ? Gravity.END : Gravity.START);
            text.setText(((EMTextMessageBody) message.getBody()).getMessage());
        }

        @Override
        protected void onUpdateView() {
        }

        @Override
        protected void onBubbleClick() {
        }
    }
}
