// Stand-in for the Hyphenate IM SDK: the body of a text message.
package com.hyphenate.chat;

public class EMTextMessageBody extends EMMessageBody {
    public EMTextMessageBody(String text) {
        super(text);
    }

    public String getMessage() {
        return content;
    }
}
