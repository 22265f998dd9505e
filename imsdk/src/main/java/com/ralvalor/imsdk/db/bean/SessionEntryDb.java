/*
 * Holds one session_entry row in memory: one per session flag, with the session type, the last
 * message's time and _id, and the reminder count. Only the flag and type are inserted directly;
 * the other fields are kept current by the msg_entry insert trigger.
 */
package com.ralvalor.imsdk.db.bean;

/**
 * session_entry表的一条记录
 */
public class SessionEntryDb {
    private long id;
    private String session_flag;
    private int session_type;
    /**
     * Starts at 0, so the first inserted message of any time ≥ 0 becomes the last message.
     */
    private long last_time;
    /**
     * The _id of the msg_entry row chosen by the trigger; 0 until a message arrives.
     */
    private long last_msg;
    /**
     * Increased by the trigger by each inserted message's RECEIVED value, e.g. three received and
     * one sent message give 3.
     */
    private int reminded;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSession_flag() {
        return session_flag;
    }

    public void setSession_flag(String session_flag) {
        this.session_flag = session_flag;
    }

    public int getSession_type() {
        return session_type;
    }

    public void setSession_type(int session_type) {
        this.session_type = session_type;
    }

    public long getLast_time() {
        return last_time;
    }

    public void setLast_time(long last_time) {
        this.last_time = last_time;
    }

    public long getLast_msg() {
        return last_msg;
    }

    public void setLast_msg(long last_msg) {
        this.last_msg = last_msg;
    }

    public int getReminded() {
        return reminded;
    }

    public void setReminded(int reminded) {
        this.reminded = reminded;
    }
}
