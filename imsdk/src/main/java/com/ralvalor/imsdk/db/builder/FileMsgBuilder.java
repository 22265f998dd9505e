package com.ralvalor.imsdk.db.builder;

import com.ralvalor.imsdk.db.helper.SqlBuilder;

/**
 * Builds SQL text for the file_msg table: the transfer rows of a message's files, one per
 * ImSdkFileConstant.FileType (stored by name), and the trigger that drops them with the message.
 */
public class FileMsgBuilder {
    public static final String TABLE_NAME = "file_msg";
    public static final String ID = "_id";

    //所属消息的_id
    public static final String MSG_ID = "MSG_ID";
    //文件类型 FileType
    public static final String FILE_TYPE = "FILE_TYPE";
    //已传输大小
    public static final String T_SIZE = "T_SIZE";
    //传输状态 FileState
    public static final String STATE = "STATE";

    /**
     * insertSql binds values in this column order.
     */
    private static final String[] ALL_COLUMNS = new String[]{MSG_ID, FILE_TYPE, T_SIZE, STATE};

    public static final String SQL_CREATE_TABLE_FILE_MSG = "CREATE TABLE " + TABLE_NAME + " ("
                                                           + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                           + MSG_ID + " INTEGER, "
                                                           + FILE_TYPE + " TEXT, "
                                                           + T_SIZE + " INTEGER DEFAULT 0, "
                                                           + STATE + " TEXT"
                                                           + ")";

    //删除消息时删除其文件记录
    public static final String FILE_DELETE_ON_MSG_DELETE_TRIGGER = "CREATE TRIGGER "
                                                                   + "file_delete_on_msg_delete_trigger "
                                                                   + " AFTER DELETE ON "
                                                                   + MsgEntryBuilder.TABLE_NAME
                                                                   + " BEGIN "
                                                                   + " DELETE FROM " + TABLE_NAME
                                                                   + " WHERE " + MSG_ID + " = old." + MsgEntryBuilder.ID + ";"
                                                                   + " END;";

    public static String insertSql() {
        return SqlBuilder.insertSql("INSERT INTO ", TABLE_NAME, ALL_COLUMNS);
    }
}
