/*
 * ImUiKit.onChange calls it with the session partner as sessionId.
 */
package com.ralvalor.im.core.callback;

/**
 * 收到新消息需要提醒时的回调，免打扰的会话不回调
 */
public interface NotificationCallback {

    void onNotification(String sessionId, int sessionType);
}
