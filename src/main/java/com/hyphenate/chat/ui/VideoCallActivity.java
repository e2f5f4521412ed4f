/*
 * Reuses the voice call screen and only swaps the outgoing call for a video call to username.
 */
package com.hyphenate.chat.ui;

import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;

/**
 * 视频通话：同语音通话的页面，呼出视频。
 */
public class VideoCallActivity extends VoiceCallActivity {

    @Override
    protected void makeCall() throws HyphenateException {
        EMClient.getInstance().callManager().makeVideoCall(username);
    }
}
