// Stand-in for the Hyphenate IM SDK: the body of a command (CMD) message, an action name.
package com.hyphenate.chat;

public class EMCmdMessageBody extends EMMessageBody {
    public EMCmdMessageBody(String action) {
        super(action);
    }

    public String action() {
        return content;
    }
}
