/*
 * Contract the host app implements and registers through ImSdkCallbackManager. The app supplies
 * the login ticket, file-server signatures, extra send parameters, recall notice text and logging
 * control. In return it receives connection state changes, message and session changes, recalls
 * with a code, and group receipts keyed by a long id.
 */
package com.ralvalor.imsdk.manager.callback;

import com.ralvalor.imsdk.model.IMMessage;
import com.ralvalor.imsdk.model.IMSession;
import com.ralvalor.imsdk.security.SignResult;

import java.util.List;
import java.util.Map;

/**
 * ImSdk的客户端回调，由使用ImSdk的客户端实现并注册到ImSdkCallbackManager
 */
public interface ImSdkCallback {

    String getTicket();

    /**
     * 文件服务器签名
     *
     * @param type   操作类型
     * @param fileId 文件标识
     */
    SignResult getSign(String type, String fileId);

    String getSendMessageParamExt();

    /**
     * 撤回成功后的提示文字
     */
    String getNoticeByAccount(String account, String sessionId);

    boolean canLog();

    void log(int level, String tag, String msg, Throwable e);

    void onState(int state, String ticket);

    void onChange(IMSession session, IMMessage message);

    void onRecall(IMSession session, IMMessage message, int code);

    void onReceipts(long id, Map<String, List<String>> receipts);
}
