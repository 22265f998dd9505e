/*
 * Single object that serves both sides: the app calls it through UiKitClient, and the SDK calls it
 * back through ImSdkCallback once init has registered it. init must come first, because context
 * and params are set only there and most methods dereference them. Per-session settings live in
 * SharedPreferences named after the current account. onChange turns SDK changes into the app's
 * unread and notification callbacks, and each callback slot holds one listener at a time.
 */
package com.ralvalor.im.uikit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ralvalor.im.core.callback.AccountCallback;
import com.ralvalor.im.core.callback.NotificationCallback;
import com.ralvalor.im.core.callback.UnReadMessageCallback;
import com.ralvalor.im.core.model.account.AccountAction;
import com.ralvalor.im.core.model.account.AccountBean;
import com.ralvalor.im.core.model.param.SessionParam;
import com.ralvalor.im.uikit.utils.log.LogUtil;
import com.ralvalor.imsdk.ImSdkService;
import com.ralvalor.imsdk.manager.ImSdkCallbackManager;
import com.ralvalor.imsdk.manager.ImSdkConfigManager;
import com.ralvalor.imsdk.manager.callback.ImSdkCallback;
import com.ralvalor.imsdk.manager.msg.MsgManagerHelper;
import com.ralvalor.imsdk.model.IMMessage;
import com.ralvalor.imsdk.model.IMSession;
import com.ralvalor.imsdk.security.SignResult;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UiKit的实现，也是ImSdk的客户端
 */
public class ImUiKit implements UiKitClient, ImSdkCallback {

    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static final ImUiKit instance = new ImUiKit();

    /**
     * Key prefixes. A full key is the prefix, the session type, "_" and the session id, so
     * setNoDisturbMode("s1", 1, true) writes "noDisturb_1_s1".
     */
    private static final String KEY_RECEIVE_MODE = "receiveMode_";
    private static final String KEY_NO_DISTURB = "noDisturb_";
    private static final String KEY_TOP = "top_";

    private Context context;
    private UiKitParams params;
    private UiKitOptions options;

    private AccountCallback accountCallback;
    private NotificationCallback notificationCallback;
    private UnReadMessageCallback unReadMessageCallback;

    public static ImUiKit getInstance() {
        return instance;
    }

    private ImUiKit() {
    }

    /**
     * 保存账户交给ImSdk，注册回调并启动ImSdkService；服务器等配置由应用事先交给ImSdkConfigManager
     */
    @Override
    public void init(Context context, @NonNull UiKitParams params, @Nullable UiKitOptions options) {
        // The application context is kept so that an Activity passed in is not held by the
        // singleton.
        this.context = context.getApplicationContext();
        this.params = params;
        this.options = options;
        Map<String, String> config = new HashMap<>();
        config.put("account", params.getAccountBean().getAccount());
        config.put("cardId", params.getAccountBean().getCardId());
        ImSdkConfigManager.getInstance().saveConfig(config);
        // Registered before the service is started, so it is already in place when the service
        // comes up.
        ImSdkCallbackManager.getInstance().setCallback(this);
        this.context.startService(new Intent(this.context, ImSdkService.class));
    }

    @Override
    public void release(int reason) {
        LogUtil.d("release reason=" + reason);
        // reason is only logged; params, options and registered callbacks stay as they are.
        context.stopService(new Intent(context, ImSdkService.class));
    }

    public Context getContext() {
        return context;
    }

    @Override
    public UiKitOptions getOptions() {
        return options;
    }

    @Override
    public void clearSessionData(String sessionId, int sessionType) {
        // sessionType is not used; messages are cleared by session id alone.
        MsgManagerHelper.clearSessionMessages(sessionId);
    }

    @Override
    public void clearAllSessionData() {
        MsgManagerHelper.clearAllMessages();
    }

    /**
     * 删除UiKit缓存目录下的文件
     */
    @Override
    public void clearAllCacheData() {
        deleteFiles(getCacheDir());
    }

    private void deleteFiles(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Subdirectories are emptied first because File.delete fails on a non-empty directory;
            // the cache directory itself is kept.
            if (file.isDirectory()) {
                deleteFiles(file);
            }
            file.delete();
        }
    }

    /**
     * UiKit的缓存目录（如录制的小视频）
     */
    public File getCacheDir() {
        File dir = new File(context.getCacheDir(), "im_uikit");
        // Created on every call so callers can write into it directly; the mkdirs result is
        // ignored.
        dir.mkdirs();
        return dir;
    }

    @Override
    public void setReceiveMode(String sessionId, int sessionType, boolean receiveMode) {
        getSessionPreferences().edit().putBoolean(KEY_RECEIVE_MODE + sessionType + "_" + sessionId, receiveMode).apply();
    }

    @Override
    public void setNoDisturbMode(String sessionId, int sessionType, boolean noDisturb) {
        getSessionPreferences().edit().putBoolean(KEY_NO_DISTURB + sessionType + "_" + sessionId, noDisturb).apply();
    }

    @Override
    public void setSessionTop(String sessionId, int sessionType, boolean top) {
        getSessionPreferences().edit().putBoolean(KEY_TOP + sessionType + "_" + sessionId, top).apply();
    }

    @Override
    public SessionParam getSessionParam(String sessionId, int sessionType) {
        SharedPreferences preferences = getSessionPreferences();
        String key = sessionType + "_" + sessionId;
        // A setting that was never written reads as false.
        return new SessionParam(sessionId, sessionType, preferences.getBoolean(KEY_RECEIVE_MODE + key, false),
                preferences.getBoolean(KEY_NO_DISTURB + key, false), preferences.getBoolean(KEY_TOP + key, false));
    }

    /**
     * 会话设置按账户保存
     */
    private SharedPreferences getSessionPreferences() {
        // One preferences file per account, so account "bob" uses "im_uikit_session_bob" and
        // settings do not carry over when another account inits.
        return context.getSharedPreferences("im_uikit_session_" + getAccountBean().getAccount(), Context.MODE_PRIVATE);
    }

    private AccountBean getAccountBean() {
        return params.getAccountBean();
    }

    @Override
    public void notifyAccountChanged(String userId, AccountAction action) {
        if (accountCallback != null) {
            accountCallback.onAccountChanged(userId, action);
        }
    }

    @Override
    public void registerAccountCallback(AccountCallback callback) {
        // Replaces any earlier callback; passing null unregisters it.
        accountCallback = callback;
    }

    @Override
    public void registerNotificationCallback(NotificationCallback callback) {
        notificationCallback = callback;
    }

    @Override
    public void registerUnReadMessageCallback(UnReadMessageCallback callback) {
        unReadMessageCallback = callback;
    }

    // ---------------- ImSdkCallback ----------------

    @Override
    public String getTicket() {
        return getAccountBean().getTicket();
    }

    /**
     * 文件服务器按账户的票据校验签名
     */
    @Override
    public SignResult getSign(String type, String fileId) {
        // Signs with the ticket, the config manager's current time in milliseconds as a string,
        // and the account name; type and fileId do not affect the result.
        return new SignResult(getTicket(), String.valueOf(ImSdkConfigManager.getInstance().getCurrentMillis()),
                getAccountBean().getAccount());
    }

    @Override
    public String getSendMessageParamExt() {
        return null;
    }

    /**
     * 撤回消息后的提示文字
     */
    @Override
    public String getNoticeByAccount(String account, String sessionId) {
        // A null account falls through to the other-user notice.
        if (account != null && account.equals(getAccountBean().getAccount())) {
            return context.getString(R.string.im_uikit_recall_self);
        }
        return context.getString(R.string.im_uikit_recall_other, account);
    }

    @Override
    public boolean canLog() {
        return true;
    }

    @Override
    public void log(int level, String tag, String msg, Throwable e) {
        // When a throwable is given, its stack trace is appended to the message after a newline.
        Log.println(level, tag, e == null ? msg : msg + "\n" + Log.getStackTraceString(e));
    }

    @Override
    public void onState(int state, String ticket) {
        LogUtil.d("onState state=" + state);
    }

    /**
     * 其他账户的消息变化时回调未读数；新收到的消息在非免打扰的会话再回调提醒
     */
    @Override
    public void onChange(IMSession session, IMMessage message) {
        // The current account's own messages are skipped before any callback, so sending a message
        // never raises unread counts or notifications.
        if (getAccountBean().getAccount().equals(message.getFrom())) {
            return;
        }
        String sessionId = session.getImPartner();
        int sessionType = session.getSessionType();
        if (unReadMessageCallback != null) {
            // The session's remind count is passed as the unread count.
            unReadMessageCallback.onUnReadChanged(sessionId, sessionType, session.getRemindCount());
        }
        // Only newly received messages trigger a notification, and the no-disturb flag is read
        // from preferences on each call.
        if (notificationCallback != null && message.getState() == IMMessage.STATE_RECEIVED
                && !getSessionParam(sessionId, sessionType).isNoDisturb()) {
            notificationCallback.onNotification(sessionId, sessionType);
        }
    }

    @Override
    public void onRecall(IMSession session, IMMessage message, int code) {
        LogUtil.d("onRecall code=" + code);
    }

    @Override
    public void onReceipts(long id, Map<String, List<String>> receipts) {
        LogUtil.d("onReceipts id=" + id);
    }
}
