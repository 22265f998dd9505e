/*
 * Defines the deleted_msg table name, its columns and its CREATE statement; each row has its own
 * autoincrement _id beside the two copied IDs.
 */
package com.ralvalor.imsdk.db.builder;

/**
 * Builds SQL text for the deleted_msg table, which AttentionMsgBuilder's delete trigger fills.
 */
public class DeletedMsgBuilder {
    /**
     * Used in the CREATE statement below, so renaming this changes the table that gets created.
     */
    public static final String TABLE_NAME = "deleted_msg";
    public static final String ID = "_id";

    //被删除记录的_id
    public static final String MSG_ID = "MSG_ID";
    //被删除记录对应消息的服务器ID
    public static final String SERVER_ID = "SERVER_ID";

    /**
     * Neither copied ID column is UNIQUE, so the same message can be recorded more than once.
     */
    public static final String SQL_CREATE_TABLE_DELETED_MSG = "CREATE TABLE " + TABLE_NAME + " ("
                                                              + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                              + MSG_ID + " INTEGER, "
                                                              + SERVER_ID + " INTEGER"
                                                              + ")";
}
