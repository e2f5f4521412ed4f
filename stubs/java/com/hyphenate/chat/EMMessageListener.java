// Stand-in for the Hyphenate IM SDK: receives the messages handed to EMChatManager.onMessagesArrived.
package com.hyphenate.chat;

import java.util.List;

public interface EMMessageListener {
    void onMessageReceived(List<EMMessage> messages);

    void onCmdMessageReceived(List<EMMessage> messages);
}
