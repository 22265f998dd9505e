/*
 * Holds one group_msg_state row in memory: a queued group read request, with its content and
 * update type, that stays stored until it is answered.
 */
package com.ralvalor.imsdk.db.bean;

/**
 * group_msg_state表的一条记录：待发送的群消息已读请求
 */
public class GroupMsgStateDb {
    /**
     * Local _id of the row; OptHelper.getGroupStateDel deletes the row by this value.
     */
    private long id;
    private String state_content;
    /**
     * Copied to the UPDATE_TYPE integer column; its meaning is set by the code that builds the
     * request.
     */
    private int update_type;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getState_content() {
        return state_content;
    }

    public void setState_content(String state_content) {
        this.state_content = state_content;
    }

    public int getUpdate_type() {
        return update_type;
    }

    public void setUpdate_type(int update_type) {
        this.update_type = update_type;
    }
}
