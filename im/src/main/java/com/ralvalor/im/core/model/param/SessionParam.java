/*
 * Immutable snapshot of one session's settings, built by ImUiKit.getSessionParam from per-account
 * preferences in which each unset flag reads as false. A later set call does not change an
 * instance already built, so read it again after any change.
 */
package com.ralvalor.im.core.model.param;

/**
 * 会话的设置
 */
public class SessionParam {

    private String sessionId;
    private int sessionType;
    private boolean receiveMode;
    /**
     * 免打扰
     */
    private boolean noDisturb;
    /**
     * 置顶
     */
    private boolean top;

    public SessionParam(String sessionId, int sessionType, boolean receiveMode, boolean noDisturb, boolean top) {
        this.sessionId = sessionId;
        this.sessionType = sessionType;
        this.receiveMode = receiveMode;
        this.noDisturb = noDisturb;
        this.top = top;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getSessionType() {
        return sessionType;
    }

    public boolean isReceiveMode() {
        return receiveMode;
    }

    public boolean isNoDisturb() {
        return noDisturb;
    }

    public boolean isTop() {
        return top;
    }
}
