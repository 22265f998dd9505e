/*
 * Immutable view of one message for SDK clients: a local id, sender, state, failure code, time and
 * body, all set once by the constructor. The state constants rise from sending through sent, fail,
 * received and read to recalled.
 */
package com.ralvalor.imsdk.model;

import com.ralvalor.imsdk.model.body.IMMessageBody;

/**
 * 消息
 */
public class IMMessage {
    // 消息状态，数值越大越靠后：状态消息只把消息往后推
    public static final int STATE_SENDING = 0;
    public static final int STATE_SENT = 1;
    public static final int STATE_FAIL = 2;
    public static final int STATE_RECEIVED = 3;
    public static final int STATE_READ = 4;
    /**
     * ModelMapper gives a recalled message a system body holding notice text instead of its
     * original content.
     */
    public static final int STATE_RECALLED = 5;

    //本地标识
    private final long iMMessageId;
    //发送者
    private final String from;
    private final int state;
    //发送失败的错误码
    private final int failCode;
    /**
     * For messages mapped by ModelMapper, this is the server time (sst) stored as msg_time.
     */
    private final long time;
    private final IMMessageBody messageBody;

    public IMMessage(long iMMessageId, String from, int state, int failCode, long time, IMMessageBody messageBody) {
        this.iMMessageId = iMMessageId;
        this.from = from;
        this.state = state;
        this.failCode = failCode;
        this.time = time;
        this.messageBody = messageBody;
    }

    public long getIMMessageId() {
        return iMMessageId;
    }

    public String getFrom() {
        return from;
    }

    public int getState() {
        return state;
    }

    public int getFailCode() {
        return failCode;
    }

    public long getTime() {
        return time;
    }

    public IMMessageBody getMessageBody() {
        return messageBody;
    }

    /**
     * The body prints through its own toString, so a file body also shows fileType, state and
     * tSize.
     */
    @Override
    public String toString() {
        return "IMMessage{" +
                "iMMessageId=" + iMMessageId +
                ", from='" + from + '\'' +
                ", state=" + state +
                ", failCode=" + failCode +
                ", time=" + time +
                ", messageBody=" + messageBody +
                '}';
    }
}
