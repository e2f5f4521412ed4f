// Stand-in for the Hyphenate IM SDK and its server, for the accounts of this device: each user's
// conversations (in memory), message listeners, and delivery: a single-chat message sent to a user is
// handed to them while they are logged in, now or at their next log-in. Group messages reach no one,
// since the local client keeps no groups.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    private final Map<String, EMConversation> conversations = new HashMap<>(); // by user + "/" + id
    private final Map<String, List<EMMessage>> inboxes = new HashMap<>(); // not yet handed in, by recipient
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<>();

    /** Stores the message in its conversation, queues the recipient's copy and reports success. */
    public void sendMessage(EMMessage message) {
        saveMessage(message);
        if (message.getChatType() == EMMessage.ChatType.Chat && message.getTo() != null) {
            synchronized (this) {
                if (!inboxes.containsKey(message.getTo())) {
                    inboxes.put(message.getTo(), new ArrayList<EMMessage>());
                }
                inboxes.get(message.getTo()).add(message.receivedCopy());
            }
            deliver(message.getTo());
        }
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

    /** A conversation of the logged-in user. */
    public synchronized EMConversation getConversation(String id) {
        String key = EMClient.getInstance().getCurrentUser() + "/" + id;
        EMConversation conversation = conversations.get(key);
        if (conversation == null) {
            conversation = new EMConversation(id);
            conversations.put(key, conversation);
        }
        return conversation;
    }

    /** Hands the user's waiting messages in, when that user is the one logged in. */
    void deliver(String user) {
        List<EMMessage> messages;
        synchronized (this) {
            if (!user.equals(EMClient.getInstance().getCurrentUser()) || !inboxes.containsKey(user)) {
                return;
            }
            messages = inboxes.remove(user);
        }
        onMessagesArrived(messages);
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
