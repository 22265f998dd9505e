/*
 * Defines the group_msg_state table and its insert statement. Rows get an autoincrement _id, which
 * is what OptHelper.getGroupStateDel deletes by once a request has been handled.
 */
package com.ralvalor.imsdk.db.builder;

import com.ralvalor.imsdk.db.helper.SqlBuilder;

/**
 * Builds SQL text for the group_msg_state table: group read batches kept until the server answers.
 */
public class GroupMsgStateBuilder {
    public static final String TABLE_NAME = "group_msg_state";
    public static final String ID = "_id";

    //请求内容
    public static final String STATE_CONTENT = "STATE_CONTENT";
    //更新类型
    public static final String UPDATE_TYPE = "UPDATE_TYPE";

    /**
     * insertSql binds values in this order: content first, then update type; the _id is generated.
     */
    private static final String[] ALL_COLUMNS = new String[]{STATE_CONTENT, UPDATE_TYPE};

    /**
     * No UNIQUE constraint, so identical requests are stored as separate rows.
     */
    public static final String SQL_CREATE_TABLE_GROUP_STATE = "CREATE TABLE " + TABLE_NAME + " ("
                                                              + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                              + STATE_CONTENT + " TEXT, "
                                                              + UPDATE_TYPE + " INTEGER"
                                                              + ")";

    /**
     * Plain INSERT, so each call adds a row and none is replaced.
     */
    public static String insertSql() {
        return SqlBuilder.insertSql("INSERT INTO ", TABLE_NAME, ALL_COLUMNS);
    }
}
