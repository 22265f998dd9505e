/*
 * Holds a pair of mark ids, one for sync and one for roaming, as mutable longs.
 */
package com.ralvalor.imsdk.http.bean;

/**
 * 功能描述:
 * 同步和漫游对应的markId
 */
public class Condition {
    long sync ;
    long roaming ;

    public Condition(long sync, long roam) {
        this.sync = sync;
        this.roaming = roam;
    }

    public long getSync() {
        return sync;
    }

    public void setSync(long sync) {
        this.sync = sync;
    }

    public long getRoaming() {
        return roaming;
    }

    public void setRoaming(long roaming) {
        this.roaming = roaming;
    }

    @Override
    public String toString() {
        // For example, new Condition(5, 7) gives "Sync:5  roma:7".
        return "Sync:" + sync + "  roma:" + roaming;
    }
}
