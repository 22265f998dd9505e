/*
 * Tracks the connection state as 0 (connected), 1 (server disconnected) or 2 (no connection).
 * change reports whether an update actually altered it, and it absorbs a few server-disconnect
 * reports while connected before letting one through.
 */
package com.ralvalor.imsdk.manager.msg;

public class ImSdkNetState {

    /**
     * 当前为已连接，但收到服务器断开的通知时，最多忽略的次数。
     * 超过该次数之后断开才会更改状态并通知给上层，
     * 在未超过该次数前，断开不会更改状态。
     */
    private static int NO_SERVER_COUNT = 4;

    /**
     * 当前的网络状态，默认为已连接（0）
     */
    private int netState = 0;
    /**
     * Counts the server-disconnect reports swallowed while connected; it is reset to 0 only when
     * the state really changes.
     */
    private int count = 0;

    /**
     * 获取当前的网络状态
     * @return 网络状态
     */
    public int getNetState() {
        return netState;
    }

    /**
     * 设置或者变更网络状态，当已连接时收到服务器断开，需要判断是否要更改
     * @param netState 网络状态：0-已连接，1-服务器断开，2-无连接
     * @return 网络状态是否发生了变更
     */
    public boolean change(int netState) {
        /*如果当前是已连接，收到服务器断开，未超过次数时不更改状态*/
        if (connected() && netState == 1 && count < NO_SERVER_COUNT) {
            count++;
            return false;
        }

        boolean changed = false;
        // Passing the current value again returns false and leaves count as it is.
        if (netState != this.netState) {
            changed = true;
            count = 0;
            this.netState = netState;
        }

        return changed;
    }
    

    public boolean connected() {
        return this.netState == 0;
    }

    public boolean disConnected() {
        return this.netState == 1;
    }

    public boolean noConnect() {
        return this.netState == 2;
    }

    @Override
    public String toString() {
        return "ImSdkNetState{" +
                "netState=" + netState +
                ", count=" + count +
                '}';
    }
}
