/*
 * Holds the group ID and message server ID of a receipt query. The constructor sets both, and only
 * the message ID has a getter.
 */
package com.ralvalor.imsdk.http.receipt.request;

/**
 * 查询消息已读、未读回执的请求
 */
public class MssGetRequest extends MssBaseRequest {
    private String groupid;
    private String messageid;

    public MssGetRequest(String groupid, String messageid) {
        this.groupid = groupid;
        this.messageid = messageid;
    }

    public String getMessageid() {
        return messageid;
    }
}
