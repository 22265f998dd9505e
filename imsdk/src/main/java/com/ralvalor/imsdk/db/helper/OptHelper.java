/*
 * Builds the parameterized UPDATE, DELETE and SELECT statements run against the SDK tables,
 * pairing each SQL string with its arguments in an UpdateArgs, DelArgs or QueryArgs. Table and
 * column names come from the builder classes, and fixed message states are written into the SQL
 * from IMMessage constants. Caller values are passed as ? arguments, in the same order as their
 * placeholders. The single instance holds no state, so each call returns a fresh object and calls
 * can come in any order.
 */
package com.ralvalor.imsdk.db.helper;

import com.ralvalor.imsdk.constant.ImSdkFileConstant.FileState;
import com.ralvalor.imsdk.constant.ImSdkFileConstant.FileType;
import com.ralvalor.imsdk.db.builder.AttentionMsgBuilder;
import com.ralvalor.imsdk.db.builder.FileMsgBuilder;
import com.ralvalor.imsdk.db.builder.GroupMsgStateBuilder;
import com.ralvalor.imsdk.db.builder.GroupReadBuilder;
import com.ralvalor.imsdk.db.builder.LocalStateMsgBuilder;
import com.ralvalor.imsdk.db.builder.MsgEntryBuilder;
import com.ralvalor.imsdk.db.builder.SessionEntryBuilder;
import com.ralvalor.imsdk.db.builder.SyncIdBuilder;
import com.ralvalor.imsdk.model.IMMessage;

import java.util.List;

/**
 * 数据库操作参数生成类：生成带?参数的更新、删除、查询语句
 */
public class OptHelper {

    /**
     * Created eagerly when the class loads; the private constructor prevents other instances.
     */
    private static final OptHelper instance = new OptHelper();

    public static OptHelper getIns() {
        return instance;
    }

    private OptHelper() {
    }

    /**
     * UPDATE changes an existing key only; a key never inserted through SyncIdBuilder.insertSql
     * stays missing. The value is bound before the key.
     */
    public UpdateArgs getSyncUpdate(String key, long value) {
        return new UpdateArgs("UPDATE " + SyncIdBuilder.TABLE_NAME + " SET " + SyncIdBuilder.SYNC_VALUE
                              + " = ? WHERE " + SyncIdBuilder.SYNC_KEY + " = ?", value, key);
    }

    /**
     * 发送成功：保存服务器ID，标记为已发送；发送回复前已拉取到的同一服务器ID的副本被替换
     */
    public UpdateArgs getMSUpdate(String msgId, String serverId) {
        // Without OR REPLACE, a duplicate SERVER_ID would fail the UNIQUE constraint; with it, the
        // conflicting row is deleted before this one is updated. Arguments: serverId first, then
        // msgId.
        return new UpdateArgs("UPDATE OR REPLACE " + MsgEntryBuilder.TABLE_NAME + " SET " + MsgEntryBuilder.SERVER_ID + " = ?, "
                              + MsgEntryBuilder.STATE + " = " + IMMessage.STATE_SENT
                              + " WHERE " + MsgEntryBuilder.ID + " = ?", serverId, msgId);
    }

    /**
     * 发送失败：标记为失败并保存错误码
     */
    public UpdateArgs getMFUpdate(String msgId, int failCode) {
        // Arguments: failCode, then msgId; the state is written into the SQL text.
        return new UpdateArgs("UPDATE " + MsgEntryBuilder.TABLE_NAME + " SET " + MsgEntryBuilder.STATE + " = "
                              + IMMessage.STATE_FAIL + ", " + MsgEntryBuilder.FAIL_CODE + " = ?"
                              + " WHERE " + MsgEntryBuilder.ID + " = ?", failCode, msgId);
    }

    /**
     * 状态消息：消息状态只升不降（已读不会变回已接收，撤回的保持撤回）
     */
    public UpdateArgs getStateUpdate(long msgId, int state) {
        // The state is bound twice, for SET and for the comparison, e.g. (3, msgId, 3) updates a
        // row stored at 2 and skips one stored at 3 or 4.
        return new UpdateArgs("UPDATE " + MsgEntryBuilder.TABLE_NAME + " SET " + MsgEntryBuilder.STATE + " = ?"
                              + " WHERE " + MsgEntryBuilder.ID + " = ? AND " + MsgEntryBuilder.STATE + " < ?",
                              state, msgId, state);
    }

    /**
     * 撤回成功：标记为撤回，内容换成提示文字
     */
    public UpdateArgs getRCUpdate(long msgFlag, String notice) {
        // notice replaces CONTENT, so the original text is gone once this statement runs.
        return new UpdateArgs("UPDATE " + MsgEntryBuilder.TABLE_NAME + " SET " + MsgEntryBuilder.STATE + " = "
                              + IMMessage.STATE_RECALLED + ", " + MsgEntryBuilder.CONTENT + " = ?"
                              + " WHERE " + MsgEntryBuilder.ID + " = ?", notice, msgFlag);
    }

    public DelArgs getLSDel(String id) {
        // deleteSql receives "?" as the value, so id is bound as the one argument.
        return new DelArgs(SqlBuilder.deleteSql(LocalStateMsgBuilder.TABLE_NAME, LocalStateMsgBuilder.ID, "?"), id);
    }

    //展示文件
    public DelArgs getFileDel(long msgFlag) {
        // Each public variant passes one FileType to the shared private builder.
        return getFileDel(msgFlag, FileType.IS_SHOW);
    }

    //高清文件
    public DelArgs getHDDel(long msgFlag) {
        return getFileDel(msgFlag, FileType.IS_HD);
    }

    //原始文件
    public DelArgs getRawDel(long msgFlag) {
        return getFileDel(msgFlag, FileType.IS_RAW);
    }

    private DelArgs getFileDel(long msgFlag, FileType type) {
        // FILE_TYPE holds the enum name(), so renaming a FileType constant would no longer match
        // rows already stored.
        return new DelArgs("DELETE FROM " + FileMsgBuilder.TABLE_NAME + " WHERE " + FileMsgBuilder.MSG_ID
                           + " = ? AND " + FileMsgBuilder.FILE_TYPE + " = ?", msgFlag, type.name());
    }

    /**
     * 文件传输进度
     *
     * @param id 文件所属消息的_id
     */
    public UpdateArgs getFTUpdate(FileType type, long tSize, FileState state, long id) {
        // Arguments in order: tSize, state name, message _id, type name. If no row exists for that
        // message and type, nothing changes, since UPDATE does not insert.
        return new UpdateArgs("UPDATE " + FileMsgBuilder.TABLE_NAME + " SET " + FileMsgBuilder.T_SIZE + " = ?, "
                              + FileMsgBuilder.STATE + " = ? WHERE " + FileMsgBuilder.MSG_ID + " = ? AND "
                              + FileMsgBuilder.FILE_TYPE + " = ?", tSize, state.name(), id, type.name());
    }

    /**
     * 发送结果对应的消息
     */
    public QueryArgs getAMQuery(long msgId) {
        // _id is the primary key, so the cursor has at most one row.
        return new QueryArgs("SELECT * FROM " + MsgEntryBuilder.TABLE_NAME + " WHERE " + MsgEntryBuilder.ID + " = ?", msgId);
    }

    /**
     * 撤回结果对应的消息
     */
    public QueryArgs getMIQuery(long msgId) {
        // Runs the same by-_id query as getAMQuery.
        return getAMQuery(msgId);
    }

    /**
     * att_msg记录（_id）所@的消息
     */
    public QueryArgs getAMAQuery(long attId) {
        // If no att_msg row has this _id, the subquery gives NULL and = NULL matches nothing, so
        // the cursor is empty.
        return new QueryArgs("SELECT * FROM " + MsgEntryBuilder.TABLE_NAME + " WHERE " + MsgEntryBuilder.SERVER_ID
                             + " = (SELECT " + AttentionMsgBuilder.MSG_SERVER_ID + " FROM " + AttentionMsgBuilder.TABLE_NAME
                             + " WHERE " + AttentionMsgBuilder.ID + " = ?)", attId);
    }

    public QueryArgs getSMQuery(String sessionFlag) {
        // SESSION_FLAG is UNIQUE, so at most one session row comes back.
        return new QueryArgs("SELECT * FROM " + SessionEntryBuilder.TABLE_NAME + " WHERE "
                             + SessionEntryBuilder.SESSION_FLAG + " = ?", sessionFlag);
    }

    /**
     * 消息的服务器ID和群组ID
     */
    public QueryArgs getReceipt(long msgId) {
        // Columns come back in the order SERVER_ID, then SESSION_FLAG.
        return new QueryArgs("SELECT " + MsgEntryBuilder.SERVER_ID + ", " + MsgEntryBuilder.SESSION_FLAG + " FROM "
                             + MsgEntryBuilder.TABLE_NAME + " WHERE " + MsgEntryBuilder.ID + " = ?", msgId);
    }

    /**
     * 接收的消息中这些_id的服务器ID和群组ID
     */
    public QueryArgs getChange(List<Long> msgIds) {
        // getParams gets the list size, and the ids are bound in list order; rows with RECEIVED 0,
        // the user's own messages, are left out.
        return new QueryArgs("SELECT " + MsgEntryBuilder.SERVER_ID + ", " + MsgEntryBuilder.SESSION_FLAG + " FROM "
                             + MsgEntryBuilder.TABLE_NAME + " WHERE " + MsgEntryBuilder.RECEIVED + " = 1 AND "
                             + MsgEntryBuilder.ID + " IN (" + SqlBuilder.getParams(msgIds.size()) + ")", msgIds.toArray());
    }

    /**
     * 按所@消息的服务器ID删除
     */
    public DelArgs getAttDel(List<Long> msgServerIds) {
        // The arguments follow the list order, matching the SQL that delSql builds from the same
        // list.
        return new DelArgs(AttentionMsgBuilder.delSql(msgServerIds), msgServerIds.toArray());
    }

    /**
     * 按att_msg的_id删除
     */
    public DelArgs getAttDel(long attId) {
        // delSql gets "?" and attId is bound to it.
        return new DelArgs(AttentionMsgBuilder.delSql("?"), attId);
    }

    /**
     * 是否已保存这条@消息：有时答出其服务器ID（AttentionMsgBuilder.queryIds），没有时为0
     */
    public QueryArgs getAttQuery(long attServerId) {
        // The WHERE text is passed to queryIds, and attServerId fills its one placeholder.
        return new QueryArgs(AttentionMsgBuilder.queryIds(" WHERE " + AttentionMsgBuilder.ATT_SERVER_ID + " = ?"), attServerId);
    }

    public UpdateArgs getAttServerIdUpdate(long attId, String attServerId) {
        // Arguments: attServerId first, then attId.
        return new UpdateArgs("UPDATE " + AttentionMsgBuilder.TABLE_NAME + " SET " + AttentionMsgBuilder.ATT_SERVER_ID
                              + " = ? WHERE " + AttentionMsgBuilder.ID + " = ?", attServerId, attId);
    }

    public DelArgs getGroupStateDel(long id) {
        // Same shape as getLSDel, but for group_msg_state.
        return new DelArgs(SqlBuilder.deleteSql(GroupMsgStateBuilder.TABLE_NAME, GroupMsgStateBuilder.ID, "?"), id);
    }

    public QueryArgs getReadQuery(long serverId) {
        // GROUP_SERVER_ID is UNIQUE, so at most one row, with columns READ_LIST then UNREAD_LIST.
        return new QueryArgs("SELECT " + GroupReadBuilder.READ_LIST + ", " + GroupReadBuilder.UNREAD_LIST + " FROM "
                             + GroupReadBuilder.TABLE_NAME + " WHERE " + GroupReadBuilder.GROUP_SERVER_ID + " = ?", serverId);
    }

    public UpdateArgs getGroupReadUpdate(String serverId, String readList, String unreadList) {
        // Changes an existing row only; rows are created with GroupReadBuilder.insertSql.
        return new UpdateArgs("UPDATE " + GroupReadBuilder.TABLE_NAME + " SET " + GroupReadBuilder.READ_LIST + " = ?, "
                              + GroupReadBuilder.UNREAD_LIST + " = ? WHERE " + GroupReadBuilder.GROUP_SERVER_ID + " = ?",
                              readList, unreadList, serverId);
    }

    public QueryArgs getIdByServerId(String serverId) {
        // SERVER_ID is UNIQUE, so at most one _id is returned.
        return new QueryArgs("SELECT " + MsgEntryBuilder.ID + " FROM " + MsgEntryBuilder.TABLE_NAME + " WHERE "
                             + MsgEntryBuilder.SERVER_ID + " = ?", serverId);
    }
}
