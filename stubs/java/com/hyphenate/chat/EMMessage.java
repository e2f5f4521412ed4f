// Stand-in for the Hyphenate IM SDK: a message of the local client. Parcelable, since it travels as an
// intent extra (the status callback stays behind).
package com.hyphenate.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.hyphenate.EMCallBack;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EMMessage implements Parcelable {
    /**
     * Only text and command messages exist here. The Hyphenate SDK also has image, voice, video,
     * location and file messages.
     */
    public enum Type { TXT, CMD }

    /**
     * The SDK also has a ChatRoom chat type, which is missing here.
     */
    public enum ChatType { Chat, GroupChat }

    public enum Direct { SEND, RECEIVE }

    private final Type type;
    private ChatType chatType = ChatType.Chat;
    private Direct direct = Direct.SEND;
    private String from, to, msgId = UUID.randomUUID().toString();
    private long msgTime = System.currentTimeMillis();
    private boolean unread;
    private EMMessageBody body;
    private final HashMap<String, Object> attributes = new HashMap<>();
    EMCallBack statusCallback;

    private EMMessage(Type type) {
        this.type = type;
    }

    /** A message from the logged-in user. */
    public static EMMessage createSendMessage(Type type) {
        EMMessage message = new EMMessage(type);
        message.from = EMClient.getInstance().getCurrentUser();
        return message;
    }

    public static EMMessage createTxtSendMessage(String text, String to) {
        EMMessage message = createSendMessage(Type.TXT);
        message.addBody(new EMTextMessageBody(text));
        message.to = to;
        return message;
    }

    /**
     * Only boolean and String attributes can be set here. The Hyphenate SDK also takes int, long
     * and JSON values.
     */
    public void setAttribute(String key, boolean value) {
        attributes.put(key, value);
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public String getStringAttribute(String key, String def) {
        Object value = attributes.get(key);
        return value instanceof String ? (String) value : def;
    }

    public boolean getBooleanAttribute(String key, boolean def) {
        Object value = attributes.get(key);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void addBody(EMMessageBody body) {
        this.body = body;
    }

    public EMMessageBody getBody() {
        return body;
    }

    /** The receiver (a user or a group). */
    public void setReceipt(String to) {
        this.to = to;
    }

    public void setMessageStatusCallback(EMCallBack callback) {
        statusCallback = callback;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFrom() {
        return from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getTo() {
        return to;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public void setDirection(Direct direct) {
        this.direct = direct;
    }

    public Direct direct() {
        return direct;
    }

    public Type getType() {
        return type;
    }

    /** The recipient's copy, as it arrives. */
    EMMessage receivedCopy() {
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        EMMessage copy = CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.direct = Direct.RECEIVE;
        copy.unread = true;
        return copy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeArray(new Object[]{type, chatType, direct, from, to, msgId, msgTime, unread, body, attributes});
    }

    @SuppressWarnings("unchecked")
    private EMMessage(Parcel in) {
        Object[] v = in.readArray(EMMessage.class.getClassLoader());
        type = (Type) v[0];
        chatType = (ChatType) v[1];
        direct = (Direct) v[2];
        from = (String) v[3];
        to = (String) v[4];
        msgId = (String) v[5];
        msgTime = (Long) v[6];
        unread = (Boolean) v[7];
        body = (EMMessageBody) v[8];
        attributes.putAll((Map<String, Object>) v[9]);
    }

    public static final Creator<EMMessage> CREATOR = new Creator<EMMessage>() {
        @Override
        public EMMessage createFromParcel(Parcel in) {
            return new EMMessage(in);
        }

        @Override
        public EMMessage[] newArray(int size) {
            return new EMMessage[size];
        }
    };
}
