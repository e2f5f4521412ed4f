/*
 * Call screen that shows the peer name and places an outgoing call through makeCall unless the
 * intent marks the call as incoming. It then displays the call state. Subclasses change the kind
 * of call by overriding makeCall.
 */
package com.hyphenate.chat.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tormeria.R;
import com.tormeria.activity.BaseActivity;
import com.tormeria.util.ToastUtil;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;

/**
 * 语音通话：extras username、isComingCall；挂断结束通话并关闭。
 */
public class VoiceCallActivity extends BaseActivity {

    /** 通话状态的中文说明，按 CallState 的顺序：IDLE（来电未接）、VOICE、VIDEO */
    private static final String[] CALL_STATES = {"来电", "语音通话", "视频通话"};

    /**
     * Set from the "username" extra before makeCall runs; subclasses read it.
     */
    protected String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.em_activity_call);
        username = getIntent().getStringExtra("username");
        ((TextView) findViewById(R.id.tv_nick)).setText(username);
        findViewById(R.id.btn_hangup_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EMClient.getInstance().callManager().endCall();
                finish();
            }
        });
        // Incoming calls skip dialing. A failed outgoing call shows the error and closes the
        // screen, returning before the state label is set.
        if (!getIntent().getBooleanExtra("isComingCall", false)) {
            try {
                makeCall();
            } catch (HyphenateException e) {
                ToastUtil.show("呼叫失败:" + e.getMessage());
                finish();
                return;
            }
        }
        ((TextView) findViewById(R.id.tv_call_state))
                .setText(CALL_STATES[EMClient.getInstance().callManager().getCallState().ordinal()]);
    }

    protected void makeCall() throws HyphenateException {
        EMClient.getInstance().callManager().makeVoiceCall(username);
    }
}
