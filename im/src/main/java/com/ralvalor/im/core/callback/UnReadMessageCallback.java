/*
 * ImUiKit.onChange passes the session's remind count as unReadCount.
 */
package com.ralvalor.im.core.callback;

/**
 * 会话未读消息数变化的回调
 */
public interface UnReadMessageCallback {

    void onUnReadChanged(String sessionId, int sessionType, int unReadCount);
}
