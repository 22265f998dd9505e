/*
 * Holds one group_read row in memory: the read and unread account lists of a single group message,
 * keyed by that message's server ID, plus the time the row was stored.
 */
package com.ralvalor.imsdk.db.bean;

/**
 * group_read表的一条记录：群消息的已读、未读账号
 */
public class GroupReadDb {
    /**
     * Unique in the table, so at most one row exists per group message; GroupReadBuilder.insertSql
     * replaces an earlier row instead of adding a second one.
     */
    private long group_server_id;
    private String read_list;
    private String unread_list;
    /**
     * Stored in the INSERT_TIME column.
     */
    private long insert_time;

    public long getGroup_server_id() {
        return group_server_id;
    }

    public void setGroup_server_id(long group_server_id) {
        this.group_server_id = group_server_id;
    }

    public String getRead_list() {
        return read_list;
    }

    public void setRead_list(String read_list) {
        this.read_list = read_list;
    }

    public String getUnread_list() {
        return unread_list;
    }

    public void setUnread_list(String unread_list) {
        this.unread_list = unread_list;
    }

    public long getInsert_time() {
        return insert_time;
    }

    public void setInsert_time(long insert_time) {
        this.insert_time = insert_time;
    }
}
