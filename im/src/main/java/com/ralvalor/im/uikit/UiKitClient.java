/*
 * Declares the entry points the host app uses to set up and release the UI kit, clear message and
 * cache data, and change per-session settings. It also reports account changes and registers
 * account, notification and unread-message callbacks. Sessions are addressed by an id together
 * with an int session type, the same pair IntentParam carries.
 */
package com.ralvalor.im.uikit;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvalor.im.core.callback.AccountCallback;
import com.ralvalor.im.core.callback.NotificationCallback;
import com.ralvalor.im.core.callback.UnReadMessageCallback;
import com.ralvalor.im.core.model.account.AccountAction;
import com.ralvalor.im.core.model.param.SessionParam;

/**
 * UiKit接口
 */
public interface UiKitClient {

    /**
     * The annotations require params to be non-null but allow options to be null.
     */
    void init(Context context, @NonNull UiKitParams params, @Nullable UiKitOptions options);

    void release(int reason);

    UiKitOptions getOptions();

    /**
     * 删除sessionId的消息数据
     */
    void clearSessionData(String sessionId, int sessionType);

    /**
     * 删除所有的消息数据
     */
    void clearAllSessionData();

    void clearAllCacheData();

    /**
     * Each per-session setting takes a boolean that turns that setting on or off for the one
     * session named by id and type.
     */
    void setReceiveMode(String sessionId, int sessionType, boolean receiveMode);

    void setNoDisturbMode(String sessionId, int sessionType, boolean noDisturb);

    void setSessionTop(String sessionId, int sessionType, boolean top);

    /**
     * 根据sessionId获取会话的参数
     */
    SessionParam getSessionParam(String sessionId, int sessionType);

    void notifyAccountChanged(String userId, AccountAction action);

    void registerAccountCallback(AccountCallback callback);

    void registerNotificationCallback(NotificationCallback callback);

    void registerUnReadMessageCallback(UnReadMessageCallback callback);
}
