/*
 * Holds the request parameters for sending a message: the receiver's login name, a MsgBean body, a
 * flag id, a work mode and an ext string, on top of the ImRequestBeanN base. The constructor fills
 * all five fields in one call, and each setter can replace one of them afterwards. No value is
 * checked, so a null or empty receiver is stored as given.
 */
package com.ralvalor.imsdk.http.param;

import com.ralvalor.imsdk.http.bean.ImRequestBeanN;
import com.ralvalor.imsdk.http.bean.MsgBean;

/**
 * @说明: 发送私有ext新消息的入参
 */
public class MsgParaN extends ImRequestBeanN {

    //消息接收者:用户登录名
    private String dstuser;
    //扩展字段
    private String ext;
    //消息结构体，见消息内容格式
    private MsgBean msg;
    //消息flag标记
    private String flagid;
    //工作模式
    private int mode;

    /**
     * The argument order (bean, dest, flagid, mode, ext) differs from the field order, and dest is
     * stored as dstuser, so callers must pass arguments by position carefully.
     */
    public  MsgParaN(MsgBean bean,String dest,String flagid,int mode,String ext){
        // The caller's MsgBean reference itself is kept, so later changes to that object also show
        // through getMsg.
        this.msg=bean;
        this.dstuser = dest;
        this.flagid=flagid;
        this.mode = mode;
        this.ext=ext;
    }

    public String getDstuser() {
        return dstuser;
    }

    public void setDstuser(String dstuser) {
        this.dstuser = dstuser;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getFlagid() {
        return flagid;
    }

    public void setFlagid(String flagid) {
        this.flagid = flagid;
    }

    public MsgBean getMsg() {
        return msg;
    }

    public void setMsg(MsgBean msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        // toString lists every field and prints msg through MsgBean's own toString.
        return "MsgParaN{" +
                "dstuser='" + dstuser + '\'' +
                ", ext='" + ext + '\'' +
                ", msg=" + msg +
                ", flagid='" + flagid + '\'' +
                ", mode=" + mode +
                '}';
    }
}
