/*
 * Holds one msg_entry row in memory. Inserting the row also updates the matching session_entry row
 * through MsgEntryBuilder's trigger, which uses session_flag, msg_time and received. After
 * insertion, state, server_id and fail_code change through the UPDATE statements that OptHelper
 * builds.
 */
package com.ralvalor.imsdk.db.bean;

/**
 * msg_entry表的一条记录
 */
public class MsgEntryDb {
    /**
     * Local autoincrement _id; file_msg.MSG_ID and session_entry.LAST_MSG refer to it.
     */
    private long id;
    //0表示还没有服务器ID
    private long server_id;
    /**
     * Must equal session_entry.SESSION_FLAG, or the insert trigger updates no session.
     */
    private String session_flag;
    private String msg_from;
    private int msg_type;
    private String content;
    /**
     * getStateUpdate only raises this value: with 2 stored, a request for 3 applies, but a request
     * for 1 or 2 changes nothing.
     */
    private int state;
    /**
     * Not among the insert columns, so a new row gets the column default 0; only getMFUpdate sets
     * it.
     */
    private int fail_code;
    /**
     * Not among the insert columns either, so it starts at 0.
     */
    private int extra_state;
    /**
     * Compared by the trigger with the session's LAST_TIME to decide whether this becomes the
     * session's last message.
     */
    private long msg_time;
    //接收的消息为1
    private int received;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getServer_id() {
        return server_id;
    }

    public void setServer_id(long server_id) {
        this.server_id = server_id;
    }

    public String getSession_flag() {
        return session_flag;
    }

    public void setSession_flag(String session_flag) {
        this.session_flag = session_flag;
    }

    public String getMsg_from() {
        return msg_from;
    }

    public void setMsg_from(String msg_from) {
        this.msg_from = msg_from;
    }

    public int getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(int msg_type) {
        this.msg_type = msg_type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getFail_code() {
        return fail_code;
    }

    public void setFail_code(int fail_code) {
        this.fail_code = fail_code;
    }

    public int getExtra_state() {
        return extra_state;
    }

    public void setExtra_state(int extra_state) {
        this.extra_state = extra_state;
    }

    public long getMsg_time() {
        return msg_time;
    }

    public void setMsg_time(long msg_time) {
        this.msg_time = msg_time;
    }

    /**
     * Added unchanged to the session's REMINDED count on insert, so only rows with 1 raise it.
     */
    public int getReceived() {
        return received;
    }

    public void setReceived(int received) {
        this.received = received;
    }
}
