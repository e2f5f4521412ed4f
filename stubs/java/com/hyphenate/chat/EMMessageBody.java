// Stand-in for the Hyphenate IM SDK: the content of a message.
package com.hyphenate.chat;

public abstract class EMMessageBody {
    final String content;

    EMMessageBody(String content) {
        this.content = content;
    }
}
