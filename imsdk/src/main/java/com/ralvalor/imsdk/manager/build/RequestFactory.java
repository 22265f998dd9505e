/*
 * Builds the two receipt-server requests. Each serializes its payload with the shared Gson and
 * pairs it with a URL from ImSdkConfigManager, a long id and a request type. It then adds the
 * client's ticket as a header before returning.
 */
package com.ralvalor.imsdk.manager.build;

import com.ralvalor.imsdk.http.RequestInfo;
import com.ralvalor.imsdk.http.receipt.request.MssBatchUpdateRequest;
import com.ralvalor.imsdk.http.receipt.request.MssGetRequest;
import com.ralvalor.imsdk.manager.ImSdkCallbackManager;
import com.ralvalor.imsdk.manager.ImSdkConfigManager;
import com.ralvalor.imsdk.util.JsonUtils;

/**
 * 回执请求的构造类
 */
public class RequestFactory {

    /**
     * 查询群消息的已读、未读回执
     *
     * @param groupId  群组ID
     * @param serverId 消息的服务器ID
     */
    public static RequestInfo buildMssRead(String groupId, String serverId) {
        String json = JsonUtils.getGson().toJson(new MssGetRequest(groupId, serverId));
        // serverId must be a decimal number, or Long.parseLong throws NumberFormatException (for
        // example on "abc") and no RequestInfo is returned. The parsed value also serves as the
        // request id.
        return build(new RequestInfo(ImSdkConfigManager.getInstance().getMssReadUrl(), json,
                Long.parseLong(serverId), RequestInfo.RequestType.READ));
    }

    /**
     * 批量更新群消息状态
     *
     * @param id      保存的群状态记录的标识
     * @param request 批量更新请求
     */
    public static RequestInfo buildMssReceipts(long id, MssBatchUpdateRequest request) {
        return build(new RequestInfo(ImSdkConfigManager.getInstance().getMssBatchUrl(),
                JsonUtils.getGson().toJson(request), id, RequestInfo.RequestType.RECEIPTS));
    }

    private static RequestInfo build(RequestInfo info) {
        // The ticket is fetched when the request is built, so a later change of ticket does not
        // reach requests already built. With no callback registered, the header value is null.
        info.getHeaders().put("ticket", ImSdkCallbackManager.getInstance().getTicket());
        return info;
    }
}
