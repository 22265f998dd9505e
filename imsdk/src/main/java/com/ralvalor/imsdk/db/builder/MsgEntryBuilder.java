/*
 * Defines msg_entry, where each row is one chat message, together with the AFTER INSERT trigger
 * that maintains session_entry. The session row must already exist, since the trigger only UPDATEs
 * the row whose SESSION_FLAG matches and never inserts one. In the trigger's SET clause, every
 * expression reads the session's values from before the update, so both CASE tests compare the old
 * LAST_TIME. Example: with LAST_TIME 100, a message with MSG_TIME 150 sets LAST_TIME to 150 and
 * LAST_MSG to its _id; MSG_TIME 100 also wins because of <=; MSG_TIME 80 leaves both unchanged.
 * REMINDED increases by RECEIVED in every case.
 */
package com.ralvalor.imsdk.db.builder;

import com.ralvalor.imsdk.db.helper.SqlBuilder;

/**
 * Builds SQL text for the msg_entry table and the trigger that keeps its session up to date.
 */
public class MsgEntryBuilder {
    /**
     * Also used by FileMsgBuilder's delete trigger and by OptHelper's statements, which embed this
     * name in their SQL.
     */
    public static final String TABLE_NAME = "msg_entry";
    /**
     * Local key of a message; file_msg.MSG_ID and session_entry.LAST_MSG store this value.
     */
    public static final String ID = "_id";

    //服务器消息ID，发送成功前为空
    public static final String SERVER_ID = "SERVER_ID";
    //所属会话
    public static final String SESSION_FLAG = "SESSION_FLAG";
    //发送者
    public static final String MSG_FROM = "MSG_FROM";
    //消息类型
    public static final String MSG_TYPE = "MSG_TYPE";
    //消息内容
    public static final String CONTENT = "CONTENT";
    //消息状态
    public static final String STATE = "STATE";
    //发送失败的错误码
    public static final String FAIL_CODE = "FAIL_CODE";
    //附加状态，1表示被@
    public static final String EXTRA_STATE = "EXTRA_STATE";
    //消息时间
    public static final String MSG_TIME = "MSG_TIME";
    //接收的消息为1，自己发的为0
    public static final String RECEIVED = "RECEIVED";

    /**
     * insertSql binds values in this column order.
     */
    private static final String[] ALL_COLUMNS = new String[]{SERVER_ID, SESSION_FLAG, MSG_FROM,
            MSG_TYPE, CONTENT, STATE, MSG_TIME, RECEIVED};

    /**
     * SERVER_ID is UNIQUE, so with INSERT OR IGNORE a message pulled again is not stored twice.
     */
    public static final String SQL_CREATE_TABLE_MSG = "CREATE TABLE " + TABLE_NAME + " ("
                                                      + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                      + SERVER_ID + " INTEGER UNIQUE, "
                                                      + SESSION_FLAG + " TEXT, "
                                                      + MSG_FROM + " TEXT, "
                                                      + MSG_TYPE + " INTEGER, "
                                                      + CONTENT + " TEXT, "
                                                      + STATE + " INTEGER, "
                                                      + FAIL_CODE + " INTEGER DEFAULT 0, "
                                                      + EXTRA_STATE + " INTEGER DEFAULT 0, "
                                                      + MSG_TIME + " INTEGER DEFAULT 0, "
                                                      + RECEIVED + " INTEGER DEFAULT 0"
                                                      + ")";

    //新消息更新会话的最后消息，接收的消息增加提醒数量
    public static final String MSG_SESSION_UPDATE_ON_INSERT_TRIGGER = "CREATE TRIGGER "
                                                                      + "msg_session_update_on_insert_trigger "
                                                                      + " AFTER INSERT ON " + TABLE_NAME
                                                                      + " BEGIN "
                                                                      + " UPDATE " + SessionEntryBuilder.TABLE_NAME
                                                                      + " SET " + SessionEntryBuilder.LAST_TIME + " = "
                                                                      + "(CASE WHEN " + SessionEntryBuilder.LAST_TIME + " <= new." + MSG_TIME
                                                                      + " THEN new." + MSG_TIME + " ELSE " + SessionEntryBuilder.LAST_TIME + " END), "
                                                                      + SessionEntryBuilder.LAST_MSG + " = "
                                                                      + "(CASE WHEN " + SessionEntryBuilder.LAST_TIME + " <= new." + MSG_TIME
                                                                      + " THEN new." + ID + " ELSE " + SessionEntryBuilder.LAST_MSG + " END), "
                                                                      + SessionEntryBuilder.REMINDED + " = "
                                                                      + SessionEntryBuilder.REMINDED + " + new." + RECEIVED
                                                                      + " WHERE " + SessionEntryBuilder.SESSION_FLAG
                                                                      + " = new." + SESSION_FLAG + ";"
                                                                      + " END;";

    /**
     * Returns -1 from executeInsert when the SERVER_ID is already stored.
     */
    public static String insertSql() {
        // FAIL_CODE and EXTRA_STATE are left out of the column list, so new rows take their
        // defaults of 0. An ignored duplicate inserts no row, so the insert trigger does not fire
        // and the session's last message and REMINDED stay unchanged.
        return SqlBuilder.insertSql("INSERT OR IGNORE INTO ", TABLE_NAME, ALL_COLUMNS);
    }
}
