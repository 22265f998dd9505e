/*
 * Carries the input of an @-reminder request: the constructor sets all six fields in one call. The
 * class declares no setters or getters, so the values are fixed once the object is built.
 */
package com.ralvalor.imsdk.http.param;

import com.ralvalor.imsdk.http.bean.ImRequestBeanN;
import com.ralvalor.imsdk.http.bean.MsgBean;

/**
 * @说明: @提醒的入参
 */
public class ReminderPara extends ImRequestBeanN {
    //提醒消息结构体
    private MsgBean msg;
    //消息接收者
    private String dstuser;
    //被提醒消息的服务器ID
    private long msgid;
    //工作模式
    private int mode;
    //消息flag标记
    private String flagid;
    //扩展字段
    private String ext;

    public ReminderPara(MsgBean msg, String dstuser, long msgid, int mode, String flagid, String ext) {
        this.msg = msg;
        this.dstuser = dstuser;
        this.msgid = msgid;
        this.mode = mode;
        this.flagid = flagid;
        this.ext = ext;
    }
}
