/*
 * Builds SQLite schema and query strings for a table of attention records, each linking an
 * attention server id to a message server id. The schema text creates the table, two indexes and
 * three triggers. Inserting a row with RECEIVED = 1 updates the resident session's last time, last
 * message and remind count. Every insert sets EXTRA_STATE to 1 on the msg_entry row with the same
 * SERVER_ID, and deleting a row first copies its _id and message server id into deleted_msg. The
 * static methods only return SQL text: insert and delete text comes from SqlBuilder, while the
 * query methods put the caller's where clause or id straight into the string.
 */
package com.ralvalor.imsdk.db.builder;

import com.ralvalor.imsdk.db.helper.SqlBuilder;
import com.ralvalor.imsdk.util.ToolUtils;

import java.util.List;

/**
 * All members are static and the class holds no state, so every method just returns a new string.
 */
public class AttentionMsgBuilder {
    public static final String TABLE_NAME = "att_msg";
    public static final String ID = "_id";

    /**
     * Unique per row, so it is the key that INSERT OR REPLACE matches on.
     */
    public static final String ATT_SERVER_ID = "ATT_SERVER_ID";
    /**
     * Holds the value matched against msg_entry.SERVER_ID by the insert trigger, queryRemind and
     * queryAllRecRemind.
     */
    public static final String MSG_SERVER_ID = "MSG_SERVER_ID";
    //时间
    public static final String ATT_TIME = "ATT_TIME";
    //发送者
    public static final String ATT_FROM = "ATT_FROM";
    //接受者
    public static final String ATT_TO = "ATT_TO";
    //接受的消息
    public static final String RECEIVED = "RECEIVED";

    /**
     * The column list handed to insertSql, in this order with ID first.
     */
    private static final String[] ALL_COLUMNS = new String[]{ID, ATT_SERVER_ID, MSG_SERVER_ID,
            ATT_TIME, ATT_FROM, ATT_TO, RECEIVED};

    //下面是创建索引和表的sql语句
    public static final String SQL_CREATE_INDEX_ON_ATT = "CREATE INDEX attention_server_index ON "
                                                         + TABLE_NAME + "(" + ATT_SERVER_ID + ")";
    /**
     * Lookups by message server id (delSql with a list, the queryRemind subquery, the
     * queryAllRecRemind anchor lookups) filter on this column.
     */
    public static final String SQL_CREATE_INDEX_ON_MSG = "CREATE INDEX attention_msg_index ON "
                                                         + TABLE_NAME + "(" + MSG_SERVER_ID + ")";
    /**
     * ATT_SERVER_ID is UNIQUE, so a second row with the same attention id cannot coexist with the
     * first. insertSql relies on this to replace rather than duplicate.
     */
    public static final String SQL_CREATE_TABLE_ATT_MSG = "CREATE TABLE " + TABLE_NAME + " ("
                                                          + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                          + ATT_SERVER_ID + " INTEGER UNIQUE, "
                                                          + MSG_SERVER_ID + " INTEGER DEFAULT 0, "
                                                          + ATT_TIME + " INTEGER DEFAULT 0,"
                                                          + ATT_FROM + " TEXT,"
                                                          + ATT_TO + " TEXT,"
                                                          + RECEIVED + " INTEGER"
                                                          + ")";

    //会话之间的同步
    public static final String ATT_SESSION_UPDATE_ON_INSERT_TRIGGER = "CREATE TRIGGER " +
            "att_session_update_on_insert_trigger "
                                                                       + " AFTER INSERT ON "
                                                                       + TABLE_NAME + " WHEN "
                                                                       + "(new." + RECEIVED + " = 1) BEGIN "
                                                                       //上面的WHEN条件是防止新插入的数据是自己发的而引起的触发器，如果是，则不会触发
                                                                       + " UPDATE " + "session_entry"
                                                                       + " SET " + "LAST_TIME" + " = "
                                                                       + "(CASE WHEN " + "LAST_TIME" + " < new." +
                                                                       ATT_TIME + " THEN new." + ATT_TIME + " ELSE "
                                                                       + "LAST_TIME" + " END), "
                                                                       + "LAST_MSG" + " = "
                                                                       + "(CASE WHEN " + "LAST_TIME" + " < new." +
                                                                       ATT_TIME + " THEN new." + ID + " ELSE "
                                                                       + "LAST_MSG" + " END), "
                                                                       + "REMINDED" + " = "
                                                                       //所添加的数据是接收的消息才更新提醒数量
                                                                       + "(CASE WHEN new." + RECEIVED + " = 1"
                                                                       + " THEN " + "REMINDED"
                                                                       + " + 1 ELSE " + "REMINDED" + " END)"
                                                                       + " WHERE " + "SESSION_FLAG"
                                                                       + " = '" + ToolUtils.getResidentTag() + "';"
                                                                       + " END;";

    //删除时记录到已删除消息表
    public static final String ATT_DELETED_ON_DELETE_TRIGGER = "CREATE TRIGGER "
                                                               + "att_deleted_on_delete_trigger "
                                                               + " BEFORE DELETE ON "
                                                               + TABLE_NAME
                                                               + " BEGIN "
                                                               + " INSERT INTO "
                                                               + "deleted_msg"
                                                               + " (" + "MSG_ID"
                                                               + ", " + "SERVER_ID"
                                                               + ") VALUES(old." + ID
                                                               + ", old." + MSG_SERVER_ID
                                                               + "); END; ";

    //插入后更新对应消息的附加状态
    public static final String ATT_INSERT_ON_UPDATE_TRIGGER = "CREATE TRIGGER "
                                                              + "att_insert_on_update_trigger "
                                                              + " AFTER INSERT ON "
                                                              + TABLE_NAME
                                                              + " BEGIN "
                                                              + " UPDATE "
                                                              + "msg_entry"
                                                              + " SET " + "EXTRA_STATE"
                                                              + " = " + "1 "
                                                              + " WHERE " + "SERVER_ID"
                                                              + " = " + " new." + MSG_SERVER_ID + ";"
                                                              + " END;";

    /**
     * With OR REPLACE, inserting an existing ATT_SERVER_ID replaces the old row instead of
     * failing. The after-insert triggers then run for the new row.
     */
    public static String insertSql() {
        return SqlBuilder.insertSql("INSERT OR REPLACE INTO  ", TABLE_NAME, ALL_COLUMNS);
    }

    /**
     * Deletes keyed on the local ID column. The before-delete trigger copies each removed row into
     * deleted_msg first.
     */
    public static String delSql(String whereClause) {
        return SqlBuilder.deleteSql(TABLE_NAME, ID, whereClause);
    }

    /**
     * Same delete, but keyed on MSG_SERVER_ID for a list of message server ids.
     */
    public static String delSql(List<Long> whereClause) {
        return SqlBuilder.deleteSql(TABLE_NAME, MSG_SERVER_ID, whereClause);
    }

    public static String queryIds(String whereClause) {
        StringBuilder builder = new StringBuilder("SELECT ");
        // The clause goes right after the table name with no separator, so it must begin with a
        // space, e.g. " WHERE ATT_TO = 'x'". An empty string selects every attention id.
        builder.append(ATT_SERVER_ID).append(" FROM ").append(TABLE_NAME).append(whereClause);
        return builder.toString();
    }

    /**
     * Maps attention rows to local message ids: it returns msg_entry._id for each message whose
     * SERVER_ID appears among the att_msg rows kept by whereClause.
     */
    public static String queryRemind(String whereClause) {
        StringBuilder builder = new StringBuilder("SELECT ");
        builder.append("msg_entry").append(".")
               .append("_id");
        // whereClause sits inside the IN (...) parentheses. It needs a leading space and must not
        // carry its own ';', which is added after the closing parenthesis.
        builder.append(" FROM ").append("msg_entry").append(" WHERE ")
               .append("msg_entry").append(".").append("SERVER_ID")
               .append(" IN (")
               .append("SELECT ")
               .append(TABLE_NAME).append(".").append(MSG_SERVER_ID)
               .append(" FROM ").append(TABLE_NAME).append(whereClause)
               .append(")")
               .append(";");
        return builder.toString();
    }

    //count 大于0取更早的记录，小于0取更晚的记录，等于0只取起始消息
    public static String queryAllRecRemind(long lastReadId, int count) {
        StringBuilder builder = new StringBuilder("SELECT ");
        builder.append(TABLE_NAME).append(".").append(MSG_SERVER_ID).
                append(", ").append(TABLE_NAME).append(".").append(ATT_TIME)
               .append(" FROM ").append(TABLE_NAME);
        String searchType = " WHERE " + TABLE_NAME + "."
                            + RECEIVED + " = 1";
        // A zero lastReadId means no anchor: all received rows in ATT_TIME order, cut to count
        // rows only when count > 0. A zero or negative count gives no limit.
        if (lastReadId == 0) {
            builder.append(searchType).append(SqlBuilder.getOrder(ATT_TIME));
            if (count > 0) {
                builder.append(SqlBuilder.getLimit(Math.abs(count)));
            }
        } else {
            // A nonzero lastReadId is a msg_entry._id, turned into that message's SERVER_ID by
            // this subquery. If no message has that id, the subquery yields NULL and every
            // comparison against it matches nothing.
            String lastMsgId = " (SELECT " + "msg_entry" + "."
                               + "SERVER_ID" + " FROM " + "msg_entry"
                               + " WHERE " + "msg_entry" + "."
                               + "_id" + " = " + lastReadId + ") ";
            // count == 0 returns only the anchor's own attention row. RECEIVED is not checked in
            // this branch.
            if (count == 0) {
                builder.append(" WHERE ").append(TABLE_NAME).append(".")
                       .append(MSG_SERVER_ID).append(" = ").append(lastMsgId);
            } else {
                // The anchor's ATT_TIME, looked up in this table through the anchor's message
                // server id.
                String lastMsgTime = "(SELECT " + TABLE_NAME
                                     + "." + ATT_TIME
                                     + " FROM " + TABLE_NAME
                                     + " WHERE " + TABLE_NAME + "."
                                     + MSG_SERVER_ID + " = " + lastMsgId + ")";
                // The sign picks the direction. count = 20 keeps received rows older than the
                // anchor, limited to 20. count = -5 keeps newer rows, limited to 5.
                String timeLimit = " AND " + TABLE_NAME + "."
                                   + ATT_TIME + (count > 0 ? " < " : " > ") + lastMsgTime;
                // Order and limit are appended after the time filter, so the limit applies to rows
                // already past the anchor.
                builder.append(searchType).append(timeLimit)
                       .append(SqlBuilder.getOrder(ATT_TIME))
                       .append(SqlBuilder.getLimit(Math.abs(count)));
            }
        }
        return builder.toString();
    }


    /**
     * Variant with no anchor and no limit: every received row, sorted by
     * SqlBuilder.getOrderDefault on ATT_TIME, and ended with ';', unlike the other query builders.
     */
    public static String queryAllRecRemind() {
        StringBuilder builder = new StringBuilder("SELECT ");
        builder.append(TABLE_NAME).append(".").append(MSG_SERVER_ID).
                append(", ").append(TABLE_NAME).append(".").append(ATT_TIME)
               .append(" FROM ").append(TABLE_NAME);
        String searchType = " WHERE " + TABLE_NAME + "."
                            + RECEIVED + " = 1";
        builder.append(searchType).append(SqlBuilder.getOrderDefault(ATT_TIME)).append(";");

        return builder.toString();
    }
}
