// Stand-in for the Hyphenate IM SDK: told when the local roster changes.
package com.hyphenate.chat;

public interface EMContactListener {
    void onContactAdded(String username);
}
