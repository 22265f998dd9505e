/*
 * Describes one failed state delivery by result code, state, message ID, type and recipient. These
 * match the res, stat, msgid, t and to keys of a state reply, and there are getters but no
 * setters.
 */
package com.ralvalor.imsdk.http.result;

/**
 * 发送失败的状态
 */
public class FailStateResult {
    //结果码，553、550为对方不在线或无可用设备
    private int res;
    private int stat;
    private long msgid;
    private int t;
    private String to;

    public int getRes() {
        return res;
    }

    public int getStat() {
        return stat;
    }

    public long getMsgid() {
        return msgid;
    }

    public int getT() {
        return t;
    }

    public String getTo() {
        return to;
    }
}
