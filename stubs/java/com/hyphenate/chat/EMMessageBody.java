// Stand-in for the Hyphenate IM SDK: the content of a message.
package com.hyphenate.chat;

import java.io.Serializable;

public abstract class EMMessageBody implements Serializable {
    final String content;

    EMMessageBody(String content) {
        this.content = content;
    }
}
