/*
 * Singleton that watches the phone's call state during a callback. initData sets the activity and
 * the callback target. reisterListener drops any previous listener and registers a new one, which
 * forwards ringing, off-hook and idle states. destory unregisters and resets, so each registration
 * starts with no call pending.
 */
package com.tormeria.broadcast;

import android.app.Activity;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.tormeria.data.bean.AppConfigInfo;

/**
 * 回拨时监听手机通话状态：响铃、接通、挂断
 */
public class PhoneReceiver {
    private static PhoneReceiver instance;
    private Activity activity;
    private ICALLState state;
    private String callErrMsg;
    private TelephonyManager telephonyManager;
    private PhoneStateListener listener;
    // 回拨来电后才处理挂断（注册时先收到的空闲状态不算）
    private boolean calling;

    /**
     * Callbacks for the three call states; onIdle fires only after a ringing or off-hook state has
     * been seen.
     */
    public interface ICALLState {
        void onRinging();

        void onOffHook();

        void onIdle();
    }

    public static PhoneReceiver getInstance() {
        if (instance == null) {
            instance = new PhoneReceiver();
        }
        return instance;
    }

    public void initData(Activity activity, ICALLState state, String name, String number, AppConfigInfo.AdImg adImg) {
        this.activity = activity;
        this.state = state;
    }

    public void setCallErrMsg(String callErrMsg) {
        this.callErrMsg = callErrMsg;
    }

    public void reisterListener() {
        // Unregisters any earlier listener and resets calling, so repeated registration does not
        // stack listeners.
        destory();
        // initData must have run first, because the activity supplies the telephony service.
        telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        listener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int callState, String incomingNumber) {
                switch (callState) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        calling = true;
                        state.onRinging();
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        calling = true;
                        state.onOffHook();
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (calling) {
                            state.onIdle();
                        }
                        break;
                }
            }
        };
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void destory() {
        if (telephonyManager != null) {
            // LISTEN_NONE stops the listener; calling is cleared so that the next registration
            // again ignores its first idle state.
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        }
        telephonyManager = null;
        listener = null;
        calling = false;
    }
}
