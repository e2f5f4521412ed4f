// Stand-in for the Hyphenate IM SDK: the local client's conversations (in memory) and message listeners.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    private final Map<String, EMConversation> conversations = new HashMap<>();
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<>();

    /** Stores the message in its conversation and reports success; nothing is delivered to anyone. */
    public void sendMessage(EMMessage message) {
        saveMessage(message);
        if (message.statusCallback != null) {
            message.statusCallback.onSuccess();
        }
    }

    /** Into the partner's conversation: the sender of a received single chat, else `to`. */
    public synchronized void saveMessage(EMMessage message) {
        boolean fromPartner = message.direct() == EMMessage.Direct.RECEIVE && message.getChatType() == EMMessage.ChatType.Chat;
        getConversation(fromPartner ? message.getFrom() : message.getTo()).messages.add(message);
    }

    /** Nothing to load: conversations live in memory only. */
    public void loadAllConversations() {
    }

    public synchronized EMConversation getConversation(String id) {
        EMConversation conversation = conversations.get(id);
        if (conversation == null) {
            conversation = new EMConversation(id);
            conversations.put(id, conversation);
        }
        return conversation;
    }

    public void addMessageListener(EMMessageListener listener) {
        listeners.add(listener);
    }

    /**
     * Where a transport hands incoming messages in: CMD messages go to onCmdMessageReceived, the
     * others are stored in their conversations and go to onMessageReceived.
     */
    public void onMessagesArrived(List<EMMessage> messages) {
        List<EMMessage> cmds = new ArrayList<>();
        List<EMMessage> others = new ArrayList<>();
        for (EMMessage message : messages) {
            if (message.getType() == EMMessage.Type.CMD) {
                cmds.add(message);
            } else {
                saveMessage(message);
                others.add(message);
            }
        }
        for (EMMessageListener listener : listeners) {
            if (!cmds.isEmpty()) {
                listener.onCmdMessageReceived(cmds);
            }
            if (!others.isEmpty()) {
                listener.onMessageReceived(others);
            }
        }
    }
}
