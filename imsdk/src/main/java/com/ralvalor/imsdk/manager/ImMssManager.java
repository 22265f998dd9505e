package com.ralvalor.imsdk.manager;

import com.google.gson.reflect.TypeToken;
import com.ralvalor.imsdk.db.ImSdkDbUtils;
import com.ralvalor.imsdk.db.bean.GroupMsgStateDb;
import com.ralvalor.imsdk.db.bean.GroupReadDb;
import com.ralvalor.imsdk.db.helper.DelArgs;
import com.ralvalor.imsdk.db.helper.OptHelper;
import com.ralvalor.imsdk.http.RequestInfo;
import com.ralvalor.imsdk.http.callback.IPostCallback;
import com.ralvalor.imsdk.http.receipt.MssParser;
import com.ralvalor.imsdk.http.receipt.request.MssBatchUpdateRequest;
import com.ralvalor.imsdk.http.receipt.request.MssGetRequest;
import com.ralvalor.imsdk.http.receipt.request.param.MssBaseInfo;
import com.ralvalor.imsdk.http.receipt.result.MssBatchResult;
import com.ralvalor.imsdk.logger.Logger;
import com.ralvalor.imsdk.manager.build.HttpManagerFactory;
import com.ralvalor.imsdk.manager.build.RequestFactory;
import com.ralvalor.imsdk.util.JsonUtil;
import com.ralvalor.imsdk.util.JsonUtils;
import com.ralvalor.imsdk.util.ToolUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImMssManager {

    private static ImMssManager instance = null;

    public static ImMssManager getInstance() {
        synchronized (ImMssManager.class) {
            if (instance == null) {
                instance = Factory.getInstance();
            }
        }
        return instance;
    }

    private static class Factory {
        static ImMssManager getInstance() {
            return new ImMssManager();
        }
    }

    /**
     * 获取消息的消息回执列表，已读，未读，如果有变更则更新数据
     *
     * @param id
     */
    public Map<String, List<String>> getReceiptList(long id) {
        Map<String, List<String>> result = new HashMap<>();

        // Looks up the server id and group id that belong to the local message id.
        Map<Long, String> info = ImSdkDbUtils.queryReceiptInfo(OptHelper.getIns().getReceipt(id));
        if (info.size() == 0) {
            return result;
        }

        Set<Long> serverIds = info.keySet();
        long serverId = 0;
        String groupId = "";
        // If several rows come back, only the last one reached by the iteration is used.
        for (Long key : serverIds) {
            serverId = key;
            groupId = info.get(key);
        }
        Map<String, String> receipts = ImSdkDbUtils.queryReceiptList(
                OptHelper.getIns().getReadQuery(serverId));
        // A value that fails to parse is logged, and its key is left out of the returned map.
        try {
            List<String> read = JsonUtils.getGson().fromJson(receipts.get("read"), new TypeToken<List<String>>() {
            }.getType());

            List<String> unread = JsonUtils.getGson().fromJson(receipts.get("unread"), new TypeToken<List<String>>() {
            }.getType());
            if (read != null) {
                result.put("read", read);
            }
            if (unread != null) {
                result.put("unread", unread);
            }
        } catch (Exception e) {
            Logger.getLogger().d("ImSdk parse error:" + e);
        }

        // The stored lists are returned at once. The READ request refreshes them later, and the
        // fresh lists reach callers through callReceipts in processRead.
        RequestInfo requestInfo = RequestFactory.buildMssRead(groupId, String.valueOf(serverId));
        startRequest(requestInfo);

        return result;
    }


    /**
     * 将群消息都置为已读
     *
     * @param key
     */
    public int changeGroupRead(String account, List<Long> key) {
        // An empty or null key list sends nothing.
        if (key == null || key.isEmpty()) {
            return 0;
        }
        Map<Long, String> receiptInfo = ImSdkDbUtils.queryReceiptInfo(
                OptHelper.getIns().getChange(key));
        if (receiptInfo.size() == 0) {
            return 0;
        }

        MssBatchUpdateRequest request = new MssBatchUpdateRequest();
        request.setAccountid(account);


        List<MssBaseInfo> infoList = new ArrayList<>();
        Set<Long> serverIds = receiptInfo.keySet();
        List<Long> attIds = new ArrayList<>();
        for (long serverId : serverIds) {
            MssBaseInfo baseInfo = new MssBaseInfo();
            baseInfo.setGroupid(receiptInfo.get(serverId));
            baseInfo.setMessageid(String.valueOf(serverId));
            infoList.add(baseInfo);
            attIds.add(serverId);
        }
        // Local receipt rows for these messages are deleted before the request is sent, whatever
        // the server later answers.
        DelArgs delArgs = OptHelper.getIns().getAttDel(attIds);
        ImSdkDbUtils.delete(delArgs);

        // The batch is saved before sending so that sendHistoryGroupState can send it again if
        // this post fails. The method always returns 0.
        request.setKeys(JsonUtils.getGson().toJson(infoList));
        GroupMsgStateDb groupMsgStateDb = new GroupMsgStateDb();
        groupMsgStateDb.setState_content(JsonUtil.toJson(request));
        groupMsgStateDb.setUpdate_type(1);
        long id = ImSdkDbUtils.saveGroupState(groupMsgStateDb);

        // The saved row id goes along with the request. On any reply, processBatchState deletes
        // the stored row by the request tag.
        RequestInfo info = RequestFactory.buildMssReceipts(id, request);
        startRequest(info);

        return 0;
    }


    /**
     * 发送历史群状态
     */
    public void sendHistoryGroupState() {
        List<GroupMsgStateDb> groups = ImSdkDbUtils.queryGroupStates();
        if (groups == null || groups.isEmpty()) {
            //无历史请求
            return;
        }
        for (GroupMsgStateDb group : groups) {
            // Rows whose content cannot be mapped back to a request are skipped and stay stored.
            MssBatchUpdateRequest request = JsonUtil.mapGson(group.getState_content(), MssBatchUpdateRequest.class);
            if (request != null) {
                RequestInfo info = RequestFactory.buildMssReceipts(group.getId(), request);
                startRequest(info);
            }
        }
    }

    /**
     * 发送回执状态
     */
    private void startRequest(RequestInfo requestInfo) {
        HttpManagerFactory.getHttpManager().postAsync(requestInfo,
                new IPostCallback() {
                    @Override
                    public void onSuccess(String result, RequestInfo requestInfo) {
                        Logger.getLogger().d("ImSdk postRequest onSuccess " + requestInfo + ", result " + result);
                        //数据回传后解析
                        parseSuccess(result, requestInfo);
                    }

                    @Override
                    public void onFailed(int code, RequestInfo requestInfo) {
                        parseFail(code, requestInfo);
                    }
                });
    }

    private void processBatchState(String result, RequestInfo requestInfo) {
        MssBatchResult updateResult = MssParser.parseBatchUpdateResult(result);
        if (updateResult != null && updateResult.success()) {
            // A successful reply removes the saved batch row.
            ImSdkDbUtils.delete(OptHelper.getIns().getGroupStateDel(requestInfo.getTag()));
        } else {
            Logger.getLogger().i("error: " + result);
            // A reply the server rejects still removes the row, so only failed posts are left for
            // sendHistoryGroupState.
            ImSdkDbUtils.delete(OptHelper.getIns().getGroupStateDel(requestInfo.getTag()));
        }
    }

    private void processRead(String result, RequestInfo requestInfo) {
        //处理已读，未读回执
        MssGetRequest request = MssParser.parseReadRequest(requestInfo.getJson());
        if (request == null) {
            return;
        }
        String serverId = request.getMessageid();
        Map<String, String> receipts =
                ImSdkDbUtils.queryReceiptList(OptHelper.getIns().getReadQuery(Long.valueOf(serverId)));

        Map<String, Integer> newValue = MssParser.parseReadResult(result);
        if (newValue == null) {
            return;
        }
        List<String> readList = new ArrayList<>();
        List<String> unReadList = new ArrayList<>();
        Set<Map.Entry<String, Integer>> entrySet = newValue.entrySet();
        for (Map.Entry<String, Integer> entry : entrySet) {
            // Status 3 counts as read and 0 as unread. Any other status is logged and the account
            // is dropped from both lists.
            if (entry.getValue() == 3) {
                //已读
                readList.add(entry.getKey());
            } else if (entry.getValue() == 0) {
                //未读
                unReadList.add(entry.getKey());
            } else {
                Logger.getLogger().e("ImSdk get receipt error:" + entry);
            }
        }
        Map<String, List<String>> requestResult = new HashMap<>();
        requestResult.put("read", readList);
        requestResult.put("unread", unReadList);
        // No stored row yet means an insert; otherwise the existing row is updated. Both paths
        // notify listeners with the new lists.
        if (receipts.isEmpty()) {
            GroupReadDb readDb = new GroupReadDb();
            readDb.setGroup_server_id(Long.valueOf(serverId));
            // Lists are stored as List.toString text, for example accounts a and b become [a, b].
            readDb.setRead_list(readList.toString());
            readDb.setUnread_list(unReadList.toString());
            readDb.setInsert_time(ImSdkConfigManager.getInstance().getCurrentMillis());
            ImSdkDbUtils.saveGroupRead(readDb);

            long id = ImSdkDbUtils.queryIdByServerId(OptHelper.getIns().getIdByServerId(serverId));

            ImSdkCallbackManager.getInstance().callReceipts(id, requestResult);
        } else {
            long id = ImSdkDbUtils.queryIdByServerId(OptHelper.getIns().getIdByServerId(serverId));
            ImSdkDbUtils.update(
                    OptHelper.getIns().getGroupReadUpdate(serverId, readList.toString(), unReadList.toString()));
            ImSdkCallbackManager.getInstance().callReceipts(id, requestResult);
        }
    }

    private boolean compareAccounts(List<String> accounts, List<String> list) {
        if (list == null || accounts == null) {
            return false;
        }
        for (String readAccount : accounts) {
            boolean isIn = false;
            for (String account : list) {
                if (ToolUtils.equals(readAccount, account)) {
                    isIn = true;
                    break;
                }
            }
        }
        return false;
    }

    private void parseSuccess(String result, RequestInfo requestInfo) {
        if (requestInfo == null) {
            return;
        }
        // Reply types other than READ and RECEIPTS are ignored.
        switch (requestInfo.getType()) {
            case READ:
                processRead(result, requestInfo);
                break;
            case RECEIPTS:
                processBatchState(result, requestInfo);
                break;
            default:
                break;
        }
    }

    private void parseFail(int code, RequestInfo requestInfo) {
        Logger.getLogger().e("ImSdk request error: " + code + ", request info: " + requestInfo);
        // Only code 50101 reaches the state callback, with the request's "ticket" header as the
        // session id; other codes are only logged. A failed RECEIPTS post keeps its stored row for
        // a later resend.
        if (code == 50101) {
            String sessionId = null;
            if (requestInfo != null && requestInfo.getHeaders() != null) {
                sessionId = requestInfo.getHeaders().get("ticket");
            }
            ImSdkCallbackManager.getInstance().callState(code, sessionId);
        }
    }
}
