// Stand-in for the Hyphenate IM SDK: the local client keeps no groups.
package com.hyphenate.chat;

public class EMGroupManager {
    public void loadAllGroups() {
    }
}
