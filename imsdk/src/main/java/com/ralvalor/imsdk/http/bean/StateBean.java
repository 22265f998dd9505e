/*
 * Holds one entry of the JSON array sent for state receipts: the state code, the server ID of the
 * message it applies to, its type, and the accounts it goes to and from, as plain fields with no
 * checks.
 */
package com.ralvalor.imsdk.http.bean;

/**
 * 状态消息内容，发送状态时以JSON数组发送
 */
public class StateBean {
    //状态
    private int stat;
    //对应消息的服务器ID
    private String c;
    //消息类型
    private int t;
    //状态接收者
    private String to;
    //状态发送者
    private String f;

    public int getStat() {
        return stat;
    }

    public void setStat(int stat) {
        this.stat = stat;
    }

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }

    public int getT() {
        return t;
    }

    public void setT(int t) {
        this.t = t;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getF() {
        return f;
    }

    public void setF(String f) {
        this.f = f;
    }
}
