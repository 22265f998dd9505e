/*
 * Holds one sync_id key–value pair; both fields are final and set only in the constructor.
 */
package com.ralvalor.imsdk.db.bean;

/**
 * sync_id表的一条记录
 */
public class SyncIdDb {
    private final String sync_key;
    private final long sync_value;

    public SyncIdDb(String sync_key, long sync_value) {
        this.sync_key = sync_key;
        this.sync_value = sync_value;
    }

    public String getSync_key() {
        return sync_key;
    }

    public long getSync_value() {
        return sync_value;
    }
}
