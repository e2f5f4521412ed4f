// Stand-in for the Hyphenate IM SDK: the local client keeps no groups.
package com.hyphenate.chat;

public class EMGroupManager {
    /** Groups are not stored here, so there is nothing to load. */
    public void loadAllGroups() {
    }
}
