/*
 * Holds one local_state_msg row in memory: a batch of state messages, stored as a JSON array, that
 * is waiting to be sent, with its send time.
 */
package com.ralvalor.imsdk.db.bean;

/**
 * local_state_msg表的一条记录：待发送的状态
 */
public class LocalStateMsgDb {
    /**
     * Local _id; OptHelper.getLSDel takes it as a String to delete this row.
     */
    private long id;
    //StateBean的JSON数组
    private String content;
    private long sendTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }
}
