/*
 * Holds the sync gating flags, each in an AtomicBoolean: whether login succeeded, whether a sync
 * is needed and whether a pull is running. A retry counter sits alongside them. retryTimeSync
 * grants up to four retries, and resetTimeSync clears the count once a pull has finished.
 */
package com.ralvalor.imsdk.manager.msg;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 同步消息约定
 */
public class SyncAccord {

    /**
     * Retries granted since the last resetTimeSync.
     */
    private int count = 0;

    /**
     * 是否登录成功
     */
    private AtomicBoolean login = new AtomicBoolean();
    /**
     * 是否需要同步信息
     */
    private AtomicBoolean needSync = new AtomicBoolean();
    /**
     * 消息同步标记
     */
    private AtomicBoolean inSync = new AtomicBoolean();

    /**
     * The first argument sets login; no shown method sets it later.
     */
    public SyncAccord(boolean login, boolean needSync) {
        this.login.set(login);
        this.needSync.set(needSync);
    }

    public boolean isLogin() {
        return login.get();
    }

    /**
     * 是否正在拉取消息
     * @return true-正在拉取中
     */
    public boolean isPulling() {
        return inSync.get();
    }

    /**
     * 设置拉取消息状态
     * @param flag 拉取状态
     */
    public void setPulling(boolean flag) {
        inSync.set(flag);
    }

    /**
     * 重试次数小于4次时计数并允许触发拉取
     * @return true-可以拉取
     */
    public boolean retryTimeSync() {
        // Example: after a reset the first four calls return true and count reaches 4; the fifth
        // call returns false, and so does every later one until resetTimeSync.
        if (count < 4) {
            count++;
            return true;
        }
        return false;
    }

    /**
     * 消息拉取完毕，需要将状态变回来
     */
    public void resetTimeSync() {
        this.count = 0;
    }

    public boolean needSync() {
        return needSync.get();
    }

    public void setNeedSync(boolean flag) {
        this.needSync.set(flag);
    }

    @Override
    public String toString() {
        return "SyncAccord{" +
                "count=" + count +
                ", login=" + login +
                ", needSync=" + needSync +
                ", inSync=" + inSync +
                '}';
    }
}
