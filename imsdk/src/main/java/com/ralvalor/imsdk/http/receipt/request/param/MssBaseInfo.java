/*
 * Identifies one group message by group ID and message ID. This class gives the fields setters but
 * no getters.
 */
package com.ralvalor.imsdk.http.receipt.request.param;

/**
 * 群消息标识：群组ID和消息的服务器ID
 */
public class MssBaseInfo {
    private String groupid;
    private String messageid;

    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }

    public void setMessageid(String messageid) {
        this.messageid = messageid;
    }
}
