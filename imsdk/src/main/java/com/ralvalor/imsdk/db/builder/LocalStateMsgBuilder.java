/*
 * Defines the local_state_msg table and its insert statement. Each pending batch is a separate row
 * with its own _id, which OptHelper.getLSDel uses to remove it.
 */
package com.ralvalor.imsdk.db.builder;

import com.ralvalor.imsdk.db.helper.SqlBuilder;

/**
 * Builds SQL text for the local_state_msg table: state messages waiting to be sent.
 */
public class LocalStateMsgBuilder {
    public static final String TABLE_NAME = "local_state_msg";
    public static final String ID = "_id";

    //状态的JSON数组
    public static final String CONTENT = "CONTENT";
    public static final String SEND_TIME = "SEND_TIME";

    /**
     * insertSql binds CONTENT then SEND_TIME; _id is generated.
     */
    private static final String[] ALL_COLUMNS = new String[]{CONTENT, SEND_TIME};

    /**
     * No UNIQUE column, so every insert adds a new pending row.
     */
    public static final String SQL_CREATE_TABLE_LOCAL_STATE = "CREATE TABLE " + TABLE_NAME + " ("
                                                              + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                              + CONTENT + " TEXT, "
                                                              + SEND_TIME + " INTEGER"
                                                              + ")";

    /**
     * Plain INSERT, with no conflict handling needed because only the generated _id is unique.
     */
    public static String insertSql() {
        return SqlBuilder.insertSql("INSERT INTO ", TABLE_NAME, ALL_COLUMNS);
    }
}
