/*
 * Forwards SDK events and queries to the single ImSdkCallback that the client registers with this
 * singleton. Every method checks the stored callback for null first. With none set, queries return
 * null, canLog returns false and events are dropped without error. The field is volatile, so a
 * callback set on one thread is seen by callers on others.
 */
package com.ralvalor.imsdk.manager;

import com.ralvalor.imsdk.manager.callback.ImSdkCallback;
import com.ralvalor.imsdk.model.IMMessage;
import com.ralvalor.imsdk.model.IMSession;
import com.ralvalor.imsdk.security.SignResult;

import java.util.List;
import java.util.Map;

/**
 * 回调管理类，将ImSdk的事件转发给客户端注册的回调
 */
public class ImSdkCallbackManager {

    private static final ImSdkCallbackManager instance = new ImSdkCallbackManager();

    /**
     * Only one callback is held at a time. A later setCallback replaces the earlier one, and
     * setting null turns forwarding off.
     */
    private volatile ImSdkCallback callback;

    public static ImSdkCallbackManager getInstance() {
        return instance;
    }

    private ImSdkCallbackManager() {
    }

    public void setCallback(ImSdkCallback callback) {
        this.callback = callback;
    }

    public String getTicket() {
        return callback == null ? null : callback.getTicket();
    }

    public SignResult getSign(String type, String fileId) {
        return callback == null ? null : callback.getSign(type, fileId);
    }

    public String getSendMessageParamExt() {
        return callback == null ? null : callback.getSendMessageParamExt();
    }

    public String getNoticeByAccount(String account, String sessionId) {
        return callback == null ? null : callback.getNoticeByAccount(account, sessionId);
    }

    /**
     * Logging stays off until a callback is registered, and it then follows the callback's own
     * answer.
     */
    public boolean canLog() {
        return callback != null && callback.canLog();
    }

    public void callbackLog(int level, String tag, String msg, Throwable e) {
        if (callback != null) {
            callback.log(level, tag, msg, e);
        }
    }

    /**
     * The state code and ticket are passed through unchanged.
     */
    public void callState(int state, String ticket) {
        if (callback != null) {
            callback.onState(state, ticket);
        }
    }

    public void callChange(IMSession session, IMMessage message) {
        if (callback != null) {
            callback.onChange(session, message);
        }
    }

    public void callRecall(IMSession session, IMMessage message, int code) {
        if (callback != null) {
            callback.onRecall(session, message, code);
        }
    }

    public void callReceipts(long id, Map<String, List<String>> receipts) {
        if (callback != null) {
            callback.onReceipts(id, receipts);
        }
    }
}
