package com.ralvalor.imsdk.db.builder;

import com.ralvalor.imsdk.db.helper.SqlBuilder;

/**
 * Builds SQL text for the sync_id table: one value per key (max, last, process, state, end).
 */
public class SyncIdBuilder {
    public static final String TABLE_NAME = "sync_id";

    public static final String SYNC_KEY = "SYNC_KEY";
    public static final String SYNC_VALUE = "SYNC_VALUE";

    private static final String[] ALL_COLUMNS = new String[]{SYNC_KEY, SYNC_VALUE};

    public static final String SQL_CREATE_TABLE_SYNC_ID = "CREATE TABLE " + TABLE_NAME + " ("
                                                          + SYNC_KEY + " TEXT PRIMARY KEY, "
                                                          + SYNC_VALUE + " INTEGER DEFAULT 0"
                                                          + ")";

    /**
     * keep: OR IGNORE leaves a stored key as it is; otherwise OR REPLACE overwrites it.
     */
    public static String insertSql(boolean keep) {
        return SqlBuilder.insertSql(keep ? "INSERT OR IGNORE INTO " : "INSERT OR REPLACE INTO ", TABLE_NAME, ALL_COLUMNS);
    }
}
