/*
 * Mirrors the short-keyed message JSON exchanged with the server, with type and state codes as
 * constants. The helpers classify a message: isStateMsg checks the type, isUnReceiveMsg the state,
 * and isReceived combines both with the sender account.
 */
package com.ralvalor.imsdk.http.bean;

/**
 * 消息结构体，发送、拉取时与服务器交换的格式
 */
public class MsgBean {
    // 消息类型
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_FILE = 2;
    public static final int TYPE_RECALL = 9;
    public static final int TYPE_STATE = 10;
    public static final int TYPE_REMIND = 11;

    // 消息状态
    public static final int STAT_UNRECEIVED = 0;
    public static final int STAT_RECEIVED = 1;
    public static final int STAT_READ = 2;

    //服务器消息ID
    private long i;
    //发送者账号
    private String f;
    //发送者名片
    private String fi;
    //接收者账号或群组ID
    private String to;
    //消息类型
    private int t;
    //消息内容，状态消息时为对应消息的服务器ID
    private String c;
    //服务器时间
    private long sst;
    //消息状态
    private int stat;

    public long getI() {
        return i;
    }

    public void setI(long i) {
        this.i = i;
    }

    public String getF() {
        return f;
    }

    public void setF(String f) {
        this.f = f;
    }

    public String getFi() {
        return fi;
    }

    public void setFi(String fi) {
        this.fi = fi;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public int getT() {
        return t;
    }

    public void setT(int t) {
        this.t = t;
    }

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }

    public long getSst() {
        return sst;
    }

    public void setSst(long sst) {
        this.sst = sst;
    }

    public int getStat() {
        return stat;
    }

    public void setStat(int stat) {
        this.stat = stat;
    }

    public boolean isStateMsg() {
        return t == TYPE_STATE;
    }

    /**
     * 是否还没有被接收
     */
    public boolean isUnReceiveMsg() {
        // Only stat 0 counts as not received; any other value, including codes beyond STAT_READ,
        // reads as received.
        return stat == STAT_UNRECEIVED;
    }

    /**
     * 是否为该账号已经接收过的消息
     */
    public boolean isReceived(String account) {
        // True only for a non-state message sent by someone other than account whose stat is not
        // STAT_UNRECEIVED; for example a message from "a" with stat 2, checked against "b", gives
        // true, while a null account or the account's own message gives false.
        return !isStateMsg() && account != null && !account.equals(f) && !isUnReceiveMsg();
    }

    @Override
    public String toString() {
        return "MsgBean{" +
                "i=" + i +
                ", f='" + f + '\'' +
                ", fi='" + fi + '\'' +
                ", to='" + to + '\'' +
                ", t=" + t +
                ", c='" + c + '\'' +
                ", sst=" + sst +
                ", stat=" + stat +
                '}';
    }
}
