/*
 * Keeps one SQLite database per account behind a static helper. init closes any open database and
 * opens the file for the given account, and every read and write reaches it through getDb, so init
 * must run before any other call and close ends access. Writes use compiled statements that bind
 * arguments in order. Multi-row writes (sync IDs, update batches, a message with its session and
 * file row, clearing messages) run in one transaction, so either all rows change or none. Reads
 * walk a cursor by column name into row beans or wrappers and close it in finally. Tables,
 * indexes, triggers and the resident session row are created once, when the file is new.
 */
package com.ralvalor.imsdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.ralvalor.imsdk.constant.ImSdkFileConstant.FileState;
import com.ralvalor.imsdk.constant.ImSdkFileConstant.FileType;
import com.ralvalor.imsdk.db.bean.FileMsgDb;
import com.ralvalor.imsdk.db.bean.GroupMsgStateDb;
import com.ralvalor.imsdk.db.bean.GroupReadDb;
import com.ralvalor.imsdk.db.bean.LocalStateMsgDb;
import com.ralvalor.imsdk.db.bean.MsgEntryDb;
import com.ralvalor.imsdk.db.bean.SessionEntryDb;
import com.ralvalor.imsdk.db.bean.SyncIdDb;
import com.ralvalor.imsdk.db.builder.AttentionMsgBuilder;
import com.ralvalor.imsdk.db.builder.DeletedMsgBuilder;
import com.ralvalor.imsdk.db.builder.FileMsgBuilder;
import com.ralvalor.imsdk.db.builder.GroupMsgStateBuilder;
import com.ralvalor.imsdk.db.builder.GroupReadBuilder;
import com.ralvalor.imsdk.db.builder.LocalStateMsgBuilder;
import com.ralvalor.imsdk.db.builder.MsgEntryBuilder;
import com.ralvalor.imsdk.db.builder.SessionEntryBuilder;
import com.ralvalor.imsdk.db.builder.SyncIdBuilder;
import com.ralvalor.imsdk.db.helper.DelArgs;
import com.ralvalor.imsdk.db.helper.OptHelper;
import com.ralvalor.imsdk.db.helper.OptType;
import com.ralvalor.imsdk.db.helper.QueryArgs;
import com.ralvalor.imsdk.db.helper.SqlBuilder;
import com.ralvalor.imsdk.db.helper.UpdateArgs;
import com.ralvalor.imsdk.db.wrapper.MessageWrapper;
import com.ralvalor.imsdk.db.wrapper.SessionWrapper;
import com.ralvalor.imsdk.http.bean.MsgBean;
import com.ralvalor.imsdk.util.ToolUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * ImSdk的数据库：每个账号一个库，init打开，close关闭
 */
public class ImSdkDbUtils {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for existing files, and onUpgrade changes
     * nothing.
     */
    private static final int DB_VERSION = 1;

    /**
     * volatile because getDb reads it without the lock that init and close hold while replacing
     * it.
     */
    private static volatile DbHelper helper;

    /**
     * 打开账号的数据库（imsdk_账号.db），之前打开的库先关闭
     */
    public static synchronized void init(Context context, String account) {
        // Closing first means switching account never leaves the previous account's helper open.
        close();
        // The application context is kept, not the caller's; account "u1" gives the file
        // imsdk_u1.db.
        helper = new DbHelper(context.getApplicationContext(), "imsdk_" + account + ".db");
    }

    public static synchronized void close() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    /**
     * 已有的同步记录保持不变，只补齐没有的
     */
    public static void saveSyncIdBatch(List<SyncIdDb> list) {
        saveSync(list, true);
    }

    /**
     * 覆盖已有的同步记录
     */
    public static void saveSyncId(List<SyncIdDb> list) {
        saveSync(list, false);
    }

    /**
     * keep only picks which statement SyncIdBuilder returns: true from saveSyncIdBatch, false from
     * saveSyncId.
     */
    private static void saveSync(List<SyncIdDb> list, boolean keep) {
        SQLiteDatabase db = getDb();
        // If any insert throws, endTransaction runs without setTransactionSuccessful and rolls
        // back; of three rows with the second failing, none is saved.
        db.beginTransaction();
        try {
            for (SyncIdDb syncIdDb : list) {
                insert(SyncIdBuilder.insertSql(keep), syncIdDb.getSync_key(), syncIdDb.getSync_value());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 没有该记录时为0
     */
    public static long querySyncId(String key) {
        // queryLong gives 0 both when the key has no row and when its stored value is 0.
        return queryLong(new QueryArgs("SELECT " + SyncIdBuilder.SYNC_VALUE + " FROM " + SyncIdBuilder.TABLE_NAME
                                       + " WHERE " + SyncIdBuilder.SYNC_KEY + " = ?", key));
    }

    /**
     * Old format = the store holds no "end" row: SDK versions before the end point never wrote one.
     * initSyncDb adds the missing row at start, so such a store takes the old path only until then,
     * and every store this version writes keeps its end point.
     */
    public static boolean syncVersionOld() {
        // Counts rows whose key is "end"; a count of 0 means the old format.
        return DatabaseUtils.queryNumEntries(getDb(), SyncIdBuilder.TABLE_NAME, SyncIdBuilder.SYNC_KEY + " = ?",
                new String[]{"end"}) == 0;
    }

    /**
     * @return 改变的记录数
     */
    public static int update(UpdateArgs args) {
        // The statement is closed in finally whether or not the update throws; the return value is
        // the row count from executeUpdateDelete.
        SQLiteStatement statement = compile(args.getSql(), args.getArgs());
        try {
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    /**
     * 在一个事务中执行
     */
    public static void updateBatch(List<UpdateArgs> list) {
        SQLiteDatabase db = getDb();
        db.beginTransaction();
        try {
            for (UpdateArgs args : list) {
                // execSQL binds the args array to the placeholders; one failing statement rolls
                // back the whole list.
                db.execSQL(args.getSql(), args.getArgs());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void delete(DelArgs args) {
        // Runs outside any transaction and reports no row count.
        getDb().execSQL(args.getSql(), args.getArgs());
    }

    public static void saveLocal(LocalStateMsgDb localStateMsgDb) {
        // Arguments are bound by position, so they must follow the placeholders of
        // LocalStateMsgBuilder's insert: content, then send time.
        insert(LocalStateMsgBuilder.insertSql(), localStateMsgDb.getContent(), localStateMsgDb.getSendTime());
    }

    /**
     * 所有待发送的状态，先存的在前
     */
    public static List<LocalStateMsgDb> queryLocalStates() {
        List<LocalStateMsgDb> list = new ArrayList<>();
        Cursor cursor = query(new QueryArgs("SELECT * FROM " + LocalStateMsgBuilder.TABLE_NAME
                                            + SqlBuilder.getOrderDefault(LocalStateMsgBuilder.ID)));
        try {
            while (cursor.moveToNext()) {
                LocalStateMsgDb row = new LocalStateMsgDb();
                // This _id is the key ImSdkService keeps in its in-flight set to avoid sending a
                // state twice.
                row.setId(getLong(cursor, LocalStateMsgBuilder.ID));
                row.setContent(getString(cursor, LocalStateMsgBuilder.CONTENT));
                row.setSendTime(getLong(cursor, LocalStateMsgBuilder.SEND_TIME));
                list.add(row);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * @return 记录的_id
     */
    public static long saveGroupState(GroupMsgStateDb groupMsgStateDb) {
        return insert(GroupMsgStateBuilder.insertSql(), groupMsgStateDb.getState_content(),
                groupMsgStateDb.getUpdate_type());
    }

    public static List<GroupMsgStateDb> queryGroupStates() {
        List<GroupMsgStateDb> list = new ArrayList<>();
        Cursor cursor = query(new QueryArgs("SELECT * FROM " + GroupMsgStateBuilder.TABLE_NAME
                                            + SqlBuilder.getOrderDefault(GroupMsgStateBuilder.ID)));
        try {
            while (cursor.moveToNext()) {
                GroupMsgStateDb row = new GroupMsgStateDb();
                row.setId(getLong(cursor, GroupMsgStateBuilder.ID));
                row.setState_content(getString(cursor, GroupMsgStateBuilder.STATE_CONTENT));
                row.setUpdate_type((int) getLong(cursor, GroupMsgStateBuilder.UPDATE_TYPE));
                list.add(row);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public static void saveGroupRead(GroupReadDb groupReadDb) {
        insert(GroupReadBuilder.insertSql(), groupReadDb.getGroup_server_id(), groupReadDb.getRead_list(),
                groupReadDb.getUnread_list(), groupReadDb.getInsert_time());
    }

    /**
     * 服务器ID -> 群组ID（查询的前两列）
     */
    public static Map<Long, String> queryReceiptInfo(QueryArgs args) {
        Map<Long, String> info = new LinkedHashMap<>();
        Cursor cursor = query(args);
        try {
            while (cursor.moveToNext()) {
                // Columns are read by position, so the query must select the server ID first and
                // the group ID second. A repeated server ID keeps its first place in the order but
                // takes the later group ID.
                info.put(cursor.getLong(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return info;
    }

    /**
     * "read"、"unread"对应保存的账号列表文字；没有记录时为空
     */
    public static Map<String, String> queryReceiptList(QueryArgs args) {
        Map<String, String> receipts = new HashMap<>();
        Cursor cursor = query(args);
        try {
            // Only the first row is read; with no row the map stays empty rather than holding null
            // values.
            if (cursor.moveToFirst()) {
                receipts.put("read", cursor.getString(0));
                receipts.put("unread", cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return receipts;
    }

    /**
     * 查询的第一个值，没有时为0
     */
    public static long queryIdByServerId(QueryArgs args) {
        return queryLong(args);
    }

    /**
     * 保存消息，会话没有时新建；文件消息同时新建展示文件的传输记录
     *
     * @param sessionType 新建会话的类型
     * @return 消息的_id，同一服务器ID已保存过时为-1
     */
    public static long saveMessage(MsgEntryDb entry, int sessionType) {
        SQLiteDatabase db = getDb();
        db.beginTransaction();
        try {
            // Runs before the message insert so that the message's session row is in place; all
            // three inserts share one transaction.
            insert(SessionEntryBuilder.insertSql(), entry.getSession_flag(), sessionType);
            // A server ID of 0 is stored as NULL. SQLite never treats two NULLs as equal, so the
            // duplicate-server-ID case that yields -1 does not apply to such messages.
            long id = insert(MsgEntryBuilder.insertSql(), entry.getServer_id() == 0 ? null : entry.getServer_id(),
                    entry.getSession_flag(), entry.getMsg_from(), entry.getMsg_type(), entry.getContent(),
                    entry.getState(), entry.getMsg_time(), entry.getReceived());
            // id > 0 skips the file row for a duplicate (-1). A new file message gets one
            // show-type row of size 0 in UNSTART state.
            if (id > 0 && entry.getMsg_type() == MsgBean.TYPE_FILE) {
                insert(FileMsgBuilder.insertSql(), id, FileType.IS_SHOW.name(), 0, FileState.UNSTART.name());
            }
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 保存@记录，AttentionMsgBuilder的触发器随之更新常驻会话和被@的消息
     *
     * @param attServerId @消息的服务器ID，还没有时为0
     * @return 记录的_id
     */
    public static long saveAttention(long attServerId, long msgServerId, long attTime, String from, String to,
                                     int received) {
        // The first placeholder is bound to NULL, and an att server ID of 0 also becomes NULL; the
        // rest follow in parameter order.
        return insert(AttentionMsgBuilder.insertSql(), null, attServerId == 0 ? null : attServerId, msgServerId,
                attTime, from, to, received);
    }

    /**
     * 删除一个会话的消息（sessionFlag为null时所有消息和@记录），会话的最后消息和提醒数量清零
     */
    public static void clearMessages(String sessionFlag) {
        // The same where clause and args serve both the message delete and the session update; a
        // null where matches every row.
        String where = sessionFlag == null ? null : MsgEntryBuilder.SESSION_FLAG + " = ?";
        String[] args = sessionFlag == null ? null : new String[]{sessionFlag};
        ContentValues values = new ContentValues();
        values.put(SessionEntryBuilder.LAST_MSG, 0);
        values.put(SessionEntryBuilder.REMINDED, 0);
        SQLiteDatabase db = getDb();
        db.beginTransaction();
        try {
            db.delete(MsgEntryBuilder.TABLE_NAME, where, args);
            if (sessionFlag == null) {
                // @ records are removed only when all messages are cleared; clearing one session
                // keeps them.
                db.delete(AttentionMsgBuilder.TABLE_NAME, null, null);
            }
            // Sets last message and reminded count to 0, which querySession reads as having no
            // last message.
            db.update(SessionEntryBuilder.TABLE_NAME, values, where, args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * msgEntryDb为空表示没有找到；MQuery.ALL时带上消息的文件记录
     */
    public static MessageWrapper queryMessage(QueryArgs args, OptType.MQuery type) {
        MessageWrapper wrapper = new MessageWrapper();
        Cursor cursor = query(args);
        try {
            // Only the first row is read. Columns are looked up by name, so the query must select
            // each of them.
            if (cursor.moveToFirst()) {
                MsgEntryDb entry = new MsgEntryDb();
                entry.setId(getLong(cursor, MsgEntryBuilder.ID));
                entry.setServer_id(getLong(cursor, MsgEntryBuilder.SERVER_ID));
                entry.setSession_flag(getString(cursor, MsgEntryBuilder.SESSION_FLAG));
                entry.setMsg_from(getString(cursor, MsgEntryBuilder.MSG_FROM));
                entry.setMsg_type((int) getLong(cursor, MsgEntryBuilder.MSG_TYPE));
                entry.setContent(getString(cursor, MsgEntryBuilder.CONTENT));
                entry.setState((int) getLong(cursor, MsgEntryBuilder.STATE));
                entry.setFail_code((int) getLong(cursor, MsgEntryBuilder.FAIL_CODE));
                entry.setExtra_state((int) getLong(cursor, MsgEntryBuilder.EXTRA_STATE));
                entry.setMsg_time(getLong(cursor, MsgEntryBuilder.MSG_TIME));
                entry.setReceived((int) getLong(cursor, MsgEntryBuilder.RECEIVED));
                wrapper.setMsgEntryDb(entry);
            }
        } finally {
            cursor.close();
        }
        // File rows are fetched after the message cursor is closed, keyed by the message's _id.
        if (type == OptType.MQuery.ALL && wrapper.getMsgEntryDb() != null) {
            wrapper.setFileList(queryFiles(wrapper.getMsgEntryDb().getId()));
        }
        return wrapper;
    }

    private static List<FileMsgDb> queryFiles(long msgId) {
        List<FileMsgDb> list = new ArrayList<>();
        Cursor cursor = query(new QueryArgs("SELECT * FROM " + FileMsgBuilder.TABLE_NAME + " WHERE "
                                            + FileMsgBuilder.MSG_ID + " = ?", msgId));
        try {
            while (cursor.moveToNext()) {
                FileMsgDb file = new FileMsgDb();
                // Only type, size and state are filled; other FileMsgDb fields stay unset.
                file.setFile_type(getString(cursor, FileMsgBuilder.FILE_TYPE));
                file.settSize(getLong(cursor, FileMsgBuilder.T_SIZE));
                file.setState(getString(cursor, FileMsgBuilder.STATE));
                list.add(file);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * sessionEntryDb为空表示没有找到；SQuery.HAVE时带上最后一条消息
     */
    public static SessionWrapper querySession(QueryArgs args, OptType.SQuery type) {
        SessionWrapper wrapper = new SessionWrapper();
        Cursor cursor = query(args);
        try {
            if (cursor.moveToFirst()) {
                SessionEntryDb entry = new SessionEntryDb();
                entry.setId(getLong(cursor, SessionEntryBuilder.ID));
                entry.setSession_flag(getString(cursor, SessionEntryBuilder.SESSION_FLAG));
                entry.setSession_type((int) getLong(cursor, SessionEntryBuilder.SESSION_TYPE));
                entry.setLast_time(getLong(cursor, SessionEntryBuilder.LAST_TIME));
                entry.setLast_msg(getLong(cursor, SessionEntryBuilder.LAST_MSG));
                entry.setReminded((int) getLong(cursor, SessionEntryBuilder.REMINDED));
                wrapper.setSessionEntryDb(entry);
            }
        } finally {
            cursor.close();
        }
        SessionEntryDb entry = wrapper.getSessionEntryDb();
        // A last_msg of 0, as clearMessages leaves it, means there is no last message, so none is
        // looked up.
        if (type == OptType.SQuery.HAVE && entry != null && entry.getLast_msg() > 0) {
            // 常驻会话的LAST_MSG是att_msg的_id
            QueryArgs last = ToolUtils.getResidentTag().equals(entry.getSession_flag())
                    ? OptHelper.getIns().getAMAQuery(entry.getLast_msg())
                    : OptHelper.getIns().getAMQuery(entry.getLast_msg());
            // The last message is loaded together with its file rows.
            wrapper.setLastMessage(queryMessage(last, OptType.MQuery.ALL));
        }
        return wrapper;
    }

    private static SQLiteDatabase getDb() {
        // getWritableDatabase opens the file on first use and runs DbHelper.onCreate when the file
        // is new.
        return helper.getWritableDatabase();
    }

    private static Cursor query(QueryArgs args) {
        return getDb().rawQuery(args.getSql(), args.getArgs());
    }

    private static long queryLong(QueryArgs args) {
        Cursor cursor = query(args);
        try {
            // Reads only the first column of the first row.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } finally {
            cursor.close();
        }
    }

    /**
     * 按顺序绑定参数执行插入
     *
     * @return 新记录的_id，OR IGNORE没有插入时为-1
     */
    private static long insert(String sql, Object... args) {
        SQLiteStatement statement = compile(sql, args);
        try {
            // executeInsert returns the new rowid, or -1 when nothing was inserted.
            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    private static SQLiteStatement compile(String sql, Object... args) {
        // The caller owns the returned statement and must close it, as insert and update do in
        // finally.
        SQLiteStatement statement = getDb().compileStatement(sql);
        for (int i = 0; i < args.length; i++) {
            // SQLite binding indexes start at 1, so args[0] fills the first placeholder.
            // bindObjectToProgram picks the bind call from the value's type and binds NULL for
            // null.
            DatabaseUtils.bindObjectToProgram(statement, i + 1, args[i]);
        }
        return statement;
    }

    private static long getLong(Cursor cursor, String column) {
        // Looking columns up by name means the result set's column order does not matter.
        return cursor.getLong(cursor.getColumnIndex(column));
    }

    private static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context, String name) {
            // No cursor factory is used; DB_VERSION decides whether onCreate or onUpgrade runs.
            super(context, name, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // 触发器所用的表先建
            String[] sqls = new String[]{
                    SessionEntryBuilder.SQL_CREATE_TABLE_SESSION,
                    MsgEntryBuilder.SQL_CREATE_TABLE_MSG,
                    DeletedMsgBuilder.SQL_CREATE_TABLE_DELETED_MSG,
                    FileMsgBuilder.SQL_CREATE_TABLE_FILE_MSG,
                    AttentionMsgBuilder.SQL_CREATE_TABLE_ATT_MSG,
                    AttentionMsgBuilder.SQL_CREATE_INDEX_ON_ATT,
                    AttentionMsgBuilder.SQL_CREATE_INDEX_ON_MSG,
                    AttentionMsgBuilder.ATT_SESSION_UPDATE_ON_INSERT_TRIGGER,
                    AttentionMsgBuilder.ATT_DELETED_ON_DELETE_TRIGGER,
                    AttentionMsgBuilder.ATT_INSERT_ON_UPDATE_TRIGGER,
                    MsgEntryBuilder.MSG_SESSION_UPDATE_ON_INSERT_TRIGGER,
                    FileMsgBuilder.FILE_DELETE_ON_MSG_DELETE_TRIGGER,
                    SyncIdBuilder.SQL_CREATE_TABLE_SYNC_ID,
                    GroupMsgStateBuilder.SQL_CREATE_TABLE_GROUP_STATE,
                    GroupReadBuilder.SQL_CREATE_TABLE_GROUP_READ,
                    LocalStateMsgBuilder.SQL_CREATE_TABLE_LOCAL_STATE};
            for (String sql : sqls) {
                // Statements run in array order, which the trigger statements depend on.
                db.execSQL(sql);
            }
            // 常驻会话（@提醒），att_msg的触发器更新它
            db.execSQL(SessionEntryBuilder.insertSql(), new Object[]{ToolUtils.getResidentTag(), 1});
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // 只有第一版
        }
    }
}
