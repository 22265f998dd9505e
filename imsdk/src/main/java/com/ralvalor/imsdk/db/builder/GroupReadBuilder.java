package com.ralvalor.imsdk.db.builder;

import com.ralvalor.imsdk.db.helper.SqlBuilder;

/**
 * Builds SQL text for the group_read table: the read and unread accounts of a group message.
 */
public class GroupReadBuilder {
    public static final String TABLE_NAME = "group_read";
    public static final String ID = "_id";

    //群消息的服务器ID
    public static final String GROUP_SERVER_ID = "GROUP_SERVER_ID";
    //已读账号
    public static final String READ_LIST = "READ_LIST";
    //未读账号
    public static final String UNREAD_LIST = "UNREAD_LIST";
    public static final String INSERT_TIME = "INSERT_TIME";

    private static final String[] ALL_COLUMNS = new String[]{GROUP_SERVER_ID, READ_LIST, UNREAD_LIST, INSERT_TIME};

    public static final String SQL_CREATE_TABLE_GROUP_READ = "CREATE TABLE " + TABLE_NAME + " ("
                                                             + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                             + GROUP_SERVER_ID + " INTEGER UNIQUE, "
                                                             + READ_LIST + " TEXT, "
                                                             + UNREAD_LIST + " TEXT, "
                                                             + INSERT_TIME + " INTEGER"
                                                             + ")";

    /**
     * GROUP_SERVER_ID is UNIQUE, so a second row for the same message replaces the first.
     */
    public static String insertSql() {
        return SqlBuilder.insertSql("INSERT OR REPLACE INTO ", TABLE_NAME, ALL_COLUMNS);
    }
}
