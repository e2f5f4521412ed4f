// Stand-in for the Hyphenate IM SDK: each user's roster (contacts and blacklist, in memory).
package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMContactManager {
    private final Map<String, List<String>> contacts = new HashMap<>(), blacklists = new HashMap<>();
    private EMContactListener contactListener;

    /** Adds the user to the roster at once (no one is asked) and tells the contact listener. */
    public void addContact(String username, String reason) throws HyphenateException {
        if (!of(contacts).contains(username)) {
            of(contacts).add(username);
            if (contactListener != null) {
                contactListener.onContactAdded(username);
            }
        }
    }

    public List<String> getBlackListUsernames() {
        return new ArrayList<>(of(blacklists));
    }

    public void removeUserFromBlackList(String username) throws HyphenateException {
        of(blacklists).remove(username);
    }

    /** The list of the logged-in user. */
    private static List<String> of(Map<String, List<String>> lists) {
        String user = EMClient.getInstance().getCurrentUser();
        if (!lists.containsKey(user)) {
            lists.put(user, new ArrayList<String>());
        }
        return lists.get(user);
    }

    public void setContactListener(EMContactListener listener) {
        contactListener = listener;
    }
}
