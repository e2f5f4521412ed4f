// Stand-in for the Hyphenate IM SDK: voice/video calls of the local client; only the call state is kept.
package com.hyphenate.chat;

import com.hyphenate.EMError;
import com.hyphenate.exceptions.HyphenateException;

public class EMCallManager {
    public enum CallState { IDLE, VOICE, VIDEO }

    private CallState callState = CallState.IDLE;

    public void makeVoiceCall(String username) throws HyphenateException {
        startCall(CallState.VOICE);
    }

    public void makeVideoCall(String username) throws HyphenateException {
        startCall(CallState.VIDEO);
    }

    private void startCall(CallState state) throws HyphenateException {
        if (callState != CallState.IDLE) {
            throw new HyphenateException(EMError.USER_ILLEGAL_ARGUMENT, "正在通话中");
        }
        callState = state;
    }

    public void endCall() {
        callState = CallState.IDLE;
    }

    public CallState getCallState() {
        return callState;
    }
}
