package com.ralvalor.imsdk.db.builder;

import com.ralvalor.imsdk.db.helper.SqlBuilder;

/**
 * Builds SQL text for the session_entry table, one row per session keyed by SESSION_FLAG.
 */
public class SessionEntryBuilder {
    public static final String TABLE_NAME = "session_entry";
    public static final String ID = "_id";

    //会话标识：单聊为对方账号，群聊为群组ID
    public static final String SESSION_FLAG = "SESSION_FLAG";
    //会话类型：1单聊，2群聊
    public static final String SESSION_TYPE = "SESSION_TYPE";
    //最后一条消息的时间
    public static final String LAST_TIME = "LAST_TIME";
    //最后一条消息的_id（常驻会话为att_msg的_id）
    public static final String LAST_MSG = "LAST_MSG";
    //提醒数量
    public static final String REMINDED = "REMINDED";

    /**
     * insertSql binds values in this column order.
     */
    private static final String[] ALL_COLUMNS = new String[]{SESSION_FLAG, SESSION_TYPE};

    public static final String SQL_CREATE_TABLE_SESSION = "CREATE TABLE " + TABLE_NAME + " ("
                                                          + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                          + SESSION_FLAG + " TEXT UNIQUE, "
                                                          + SESSION_TYPE + " INTEGER DEFAULT 1, "
                                                          + LAST_TIME + " INTEGER DEFAULT 0, "
                                                          + LAST_MSG + " INTEGER DEFAULT 0, "
                                                          + REMINDED + " INTEGER DEFAULT 0"
                                                          + ")";

    /**
     * OR IGNORE keeps an existing session row, its type and counters included.
     */
    public static String insertSql() {
        return SqlBuilder.insertSql("INSERT OR IGNORE INTO ", TABLE_NAME, ALL_COLUMNS);
    }
}
