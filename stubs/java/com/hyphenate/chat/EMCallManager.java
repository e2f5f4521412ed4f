// Stand-in for the Hyphenate IM SDK: voice/video calls of the local client; only the call state is kept.
package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;

public class EMCallManager {
    public enum CallState { IDLE, VOICE, VIDEO }

    private CallState callState = CallState.IDLE;

    public void makeVoiceCall(String username) throws HyphenateException {
        callState = CallState.VOICE;
    }

    public void makeVideoCall(String username) throws HyphenateException {
        callState = CallState.VIDEO;
    }

    public void endCall() {
        callState = CallState.IDLE;
    }

    public CallState getCallState() {
        return callState;
    }
}
