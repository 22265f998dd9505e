/*
 * Holds the window of one message pull: start and end ids, the server's max and last ids, and a
 * page exponent PE. The page size is 4 to the power PE, capped at 256. nextAccord advances the
 * window after each page by moving start and last to the next id and raising PE. Messages from a
 * first pull are gathered in a list, and an atomic flag marks when they may be reported.
 */
package com.ralvalor.imsdk.manager.msg;

import com.ralvalor.imsdk.http.bean.MsgBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 拉取约定
 */
public class PullAccord {


    private int size = 0;
    private long startId = 0;
    /**
     * endId -1 together with startId 0 means the end must first be queried from the server; endId
     * 0 marks a pull from the beginning.
     */
    private long endId = -1;

    /**
     * 服务器的最大消息ID
     */
    private long maxId = 0;
    /**
     * 服务器的最后一条消息ID
     */
    private long lastId = 0;

    /**
     * 拉取消息的规、则数字，pullSize=4^pullPE，最大值为256
     */
    private AtomicInteger pullPE = new AtomicInteger();


    /**
     * 第一次拉取是否可以回调
     */
    private AtomicBoolean firstCanCallback = new AtomicBoolean();

    /**
     * 当第一次拉取完成之后，需要通知给上层的拉取消息List
     */
    private List<MsgBean> firstCallbackList = new ArrayList<>();


    public long getStartId() {
        return startId;
    }

    public void setStartId(long startId) {
        this.startId = startId;
    }

    public int getSize() {
        // Recomputed from PE on every call.
        return computePullSize(getPE());
    }

    public void setSize(int size) {
        this.size = size;
    }

    public long getEndId() {
        return endId;
    }

    public void setEndId(long endId) {
        this.endId = endId;
    }

    /**
     * 是否需要查询服务器的最新消息
     * @return true-需要查询
     */
    public boolean needQueryEnd() {
        return endId < 0 && startId == 0;
    }

    /**
     * 是否为第一次拉取-从头开始拉取
     * 当endId等于0的时候，说明是第一次拉取
     */
    public boolean isFirstPull() {
        return endId == 0L;
    }

    public long getMaxId() {
        return maxId;
    }

    public void setMaxId(long maxId) {
        this.maxId = maxId;
    }

    public long getLastId() {
        return lastId;
    }

    public void setLastId(long lastId) {
        this.lastId = lastId;
    }

    public int getPE() {
        return pullPE.get();
    }

    public void peIncrement() {
        pullPE.incrementAndGet();
    }

    public void setPE(int pe) {
        pullPE.set(pe);
    }

    /**
     * 下一次拉取，需要进行数据的保存
     * @param nextMaxId 下次拉取的起始消息Id
     */
    public void nextAccord(long nextMaxId) {

        // Example: from PE 1, page size 4, three calls raise PE to 4, page size 256; further calls
        // keep the size at 256.
        peIncrement();

        setLastId(nextMaxId);
        setStartId(nextMaxId);
    }

    public boolean firstCanCallback() {
        return firstCanCallback.get();
    }

    public void setFirstCanCallback(boolean flag) {
        firstCanCallback.set(flag);
    }

    public void addFirstList(List<MsgBean> msgBeans) {
        firstCallbackList.addAll(msgBeans);
    }

    /**
     * Returns the live list itself, so clearFirstList also empties what a caller holds.
     */
    public List<MsgBean> getFirstList() {
        return firstCallbackList;
    }

    public void clearFirstList() {
        firstCallbackList.clear();
    }

    /**
     * 通过拉取数字计算得到拉取条数：根据约定，拉取条数size=4^pullPE，最大为256个
     * @param pullPE pe数字
     * @return 拉取条数
     */
    private int computePullSize(int pullPE) {
        //根据约定，拉取条数size=4^pullPE，最大为256个
        int size = (int) Math.pow(4, pullPE);
        // Example: PE 5 gives 1024, which is clamped to 256, and PE 0 gives 1; very large PE
        // values also end at 256, because the double-to-int cast saturates before the clamp.
        if (size > 256) {
            size = 256;
        }

        return size;
    }

    @Override
    public String toString() {
        return "PullAccord{" +
                "size=" + size +
                ", startId=" + startId +
                ", endId=" + endId +
                ", maxId=" + maxId +
                ", lastId=" + lastId +
                ", pullPE=" + pullPE +
                ", firstCanCallback=" + firstCanCallback +
                ", firstCallbackList=" + firstCallbackList +
                '}';
    }
}
