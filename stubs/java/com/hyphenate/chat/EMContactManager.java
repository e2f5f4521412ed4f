// Stand-in for the Hyphenate IM SDK: the local client's roster (contacts and blacklist, in memory).
package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.List;

public class EMContactManager {
    private final List<String> contacts = new ArrayList<>();
    private final List<String> blacklist = new ArrayList<>();
    private EMContactListener contactListener;

    /** Adds the user to the roster at once (no one is asked) and tells the contact listener. */
    public void addContact(String username, String reason) throws HyphenateException {
        if (!contacts.contains(username)) {
            contacts.add(username);
            if (contactListener != null) {
                contactListener.onContactAdded(username);
            }
        }
    }

    public List<String> getBlackListUsernames() {
        return new ArrayList<>(blacklist);
    }

    public void removeUserFromBlackList(String username) throws HyphenateException {
        blacklist.remove(username);
    }

    public void setContactListener(EMContactListener listener) {
        contactListener = listener;
    }
}
