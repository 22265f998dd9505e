/*
 * Static helpers that sit between network results and the local database. They keep the sync
 * checkpoints named max, last, process, state and end, and read them back into a PullAccord before
 * a pull. They apply send, fail, recall and receive outcomes to stored messages, and queue
 * outgoing state messages as LocalStateMsgDb rows. After writing, they re-read the message and its
 * session from the database and pass both to ImSdkCallbackManager, so listeners see the stored
 * values.
 */
package com.ralvalor.imsdk.manager.msg;

import android.text.TextUtils;

import com.ralvalor.imsdk.db.ImSdkDbUtils;
import com.ralvalor.imsdk.db.bean.LocalStateMsgDb;
import com.ralvalor.imsdk.db.bean.MsgEntryDb;
import com.ralvalor.imsdk.db.bean.SyncIdDb;
import com.ralvalor.imsdk.db.helper.OptHelper;
import com.ralvalor.imsdk.db.helper.OptType;
import com.ralvalor.imsdk.db.helper.UpdateArgs;
import com.ralvalor.imsdk.db.wrapper.MessageWrapper;
import com.ralvalor.imsdk.db.wrapper.SessionWrapper;
import com.ralvalor.imsdk.http.bean.MsgBean;
import com.ralvalor.imsdk.http.bean.StateBean;
import com.ralvalor.imsdk.http.result.FailStateResult;
import com.ralvalor.imsdk.logger.Logger;
import com.ralvalor.imsdk.manager.ImSdkCallbackManager;
import com.ralvalor.imsdk.manager.ImSdkConfigManager;
import com.ralvalor.imsdk.manager.ModelMapper;
import com.ralvalor.imsdk.model.IMMessage;
import com.ralvalor.imsdk.model.internal.content.RemindContent;
import com.ralvalor.imsdk.util.JsonUtils;
import com.ralvalor.imsdk.util.ToolUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 消息管理助手类
 */
public class MsgManagerHelper {

    /**
     * Builds one row with 0L for each of the five checkpoint names and saves them in a single
     * batch.
     */
    public static void initSyncDb() {
        List<SyncIdDb> list = new ArrayList<>();
        list.add(ModelMapper.getIns().getSync(0L, "max"));
        list.add(ModelMapper.getIns().getSync(0L, "last"));
        list.add(ModelMapper.getIns().getSync(0L, "process"));
        list.add(ModelMapper.getIns().getSync(0L, "state"));
        list.add(ModelMapper.getIns().getSync(0L, "end"));
        ImSdkDbUtils.saveSyncIdBatch(list);
    }

    /**
     * 更新同步库
     * 同步成功，表示这些信息分到本地库中了。
     * @param pullAccord 当前同步信息
     * @param syncSuccess 同步是否成功
     */
    public static void updateSyncDb(PullAccord pullAccord, boolean syncSuccess) {
        Logger.getLogger().d("ImSdk update sync id " + pullAccord + syncSuccess);
        List<UpdateArgs> syncIdList = new ArrayList<>();
        // On success max and last take the pull's bounds and state drops to 0, so the next
        // querySyncAccord takes its normal branch.
        if (syncSuccess) {
            UpdateArgs maxSync = OptHelper.getIns().getSyncUpdate("max", pullAccord.getMaxId());
            UpdateArgs lastSync = OptHelper.getIns().getSyncUpdate("last", pullAccord.getLastId());
            UpdateArgs stateSync = OptHelper.getIns().getSyncUpdate("state", 0L);
            syncIdList.add(maxSync);
            syncIdList.add(lastSync);
            syncIdList.add(stateSync);

            // Old-format sync resets end by saving a fresh 0 row instead of issuing an update; the
            // new format records the pull's endId so that a later failed run can resume from it.
            if (ImSdkDbUtils.syncVersionOld()) {
                //旧版本
                //当前已经同步到最新端了，需要将end置为0
                List<SyncIdDb> syncIdDbs = new ArrayList<>();
                syncIdDbs.add(ModelMapper.getIns().getSync(0L, "end"));
                ImSdkDbUtils.saveSyncId(syncIdDbs);
            } else {
                //新版本
                UpdateArgs endSync = OptHelper.getIns().getSyncUpdate("end", pullAccord.getEndId());
                syncIdList.add(endSync);
            }

        } else {
            // On failure only state is set to 1; max and last keep their previous values, and
            // querySyncAccord then takes endId from max (old format) or from the stored end (new
            // format).
            UpdateArgs stateSync = OptHelper.getIns().getSyncUpdate("state", 1L);
            syncIdList.add(stateSync);

            if (ImSdkDbUtils.syncVersionOld()) {
                //同步失败了，旧版本，需要将end置为0
                List<SyncIdDb> syncIdDbs = new ArrayList<>();
                syncIdDbs.add(ModelMapper.getIns().getSync(0L, "end"));
                ImSdkDbUtils.saveSyncId(syncIdDbs);
            }
        }

        // All update args collected above are written in one batch; the old-format end reset has
        // already been saved separately.
        ImSdkDbUtils.updateBatch(syncIdList);
    }

    /**
     * querySyncAccord compares this process checkpoint with last to choose between max and last as
     * the next end point.
     */
    public static void updateProcessId(long processId) {
        UpdateArgs updateArgs = OptHelper.getIns().getSyncUpdate("process", processId);
        ImSdkDbUtils.update(updateArgs);
    }

    /**
     * 查询同步信息并填入拉取约定
     * @param pullAccord 拉取约定
     */
    public static void querySyncAccord(PullAccord pullAccord) {
        // Example: state 0, max 500, last 300 and process 300 give endId 500; process 200 instead
        // gives endId 300; state 1 gives max or the stored end, depending on the sync format.
        long stateId = ImSdkDbUtils.querySyncId("state");
        long maxId = ImSdkDbUtils.querySyncId("max");
        long lastId = ImSdkDbUtils.querySyncId("last");
        long procId = ImSdkDbUtils.querySyncId("process");

        pullAccord.setLastId(lastId);
        pullAccord.setMaxId(maxId);

        if (stateId == 1L) {
            // 上次的消息同步失败了，直接进行最大的同步
            long endId;
            if (ImSdkDbUtils.syncVersionOld()) {
                // old version
                endId = maxId;
            } else {
                // new version
                endId = ImSdkDbUtils.querySyncId("end");
            }
            pullAccord.setEndId(endId);

        } else {
            long endId;
            // If any checkpoint is still 0, endId falls back to 0, which PullAccord.isFirstPull
            // treats as a pull from the beginning.
            if (maxId == 0 || lastId == 0 || procId == 0) {
                endId = 0L;
                pullAccord.setEndId(endId);
                return;
            }

            if (procId == lastId) {
                // 上次的上次消息同步成功了，所以下一次同步结束点就是max
                endId = maxId;
            } else {
                // 上次消息同步成功了，所以下一次同步结束点就是last
                endId = lastId;
            }
            pullAccord.setEndId(endId);
        }
    }

    /**
     * 保存时间
     * @param diff 时间相差
     */
    public static void saveTime(long diff) {
        HashMap<String, String> configMap = new HashMap<>();
        // The offset is stored as a decimal string under the key diff.
        configMap.put("diff", String.valueOf(diff));
        ImSdkConfigManager.getInstance().saveConfig(configMap);
    }

   public static void sendTextSuccess(String msgId, String serverId) {
       // Writes the server-assigned id against the local message id in one update.
       UpdateArgs updateArgs = OptHelper.getIns().getMSUpdate(msgId, serverId);
       ImSdkDbUtils.update(updateArgs);
   }

    public static void updateMessage(String msgId, int msgStatus) {
        // Null or empty ids return early, so no update is issued with an empty key.
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        ImSdkDbUtils.update(OptHelper.getIns().getMFUpdate(msgId, msgStatus));
    }

    public static void deleteState(String msgId) {
        if (TextUtils.isEmpty(msgId)) {
            return;
        }

        ImSdkDbUtils.delete(OptHelper.getIns().getLSDel(msgId));
    }

    /**
     * Keeps only results with code 553 or 550, turns each into a StateBean sent from account, and
     * stores them together as one LocalStateMsgDb. Its content is the JSON array and its send time
     * is the config manager's current millis; results with any other code are dropped.
     */
    public static void saveFailState(List<FailStateResult> failStateResultList, String account) {
        List<StateBean> stateBeanList = new ArrayList<>();
        if (failStateResultList == null || failStateResultList.isEmpty()) {
            return;
        }

        for (FailStateResult failStateResult : failStateResultList) {
            // 553、550：对方不在线或无可用设备，需要本地保存后重发
            if (failStateResult.getRes() == 553
                || failStateResult.getRes() == 550) {
                StateBean stateBean = new StateBean();
                stateBean.setStat(failStateResult.getStat());
                // Concatenating with an empty string turns the message id into its text form.
                stateBean.setC(failStateResult.getMsgid() + "");
                stateBean.setT(failStateResult.getT());
                stateBean.setTo(failStateResult.getTo());
                stateBean.setF(account);

                stateBeanList.add(stateBean);
            }
        }

        // Nothing is stored when no result matched, so empty batches never reach the local table.
        if (!stateBeanList.isEmpty()) {
            LocalStateMsgDb localStateMsgDb = new LocalStateMsgDb();
            localStateMsgDb.setContent(JsonUtils.getGson().toJson(stateBeanList));
            localStateMsgDb.setSendTime(ImSdkConfigManager.getInstance().getCurrentMillis());
            ImSdkDbUtils.saveLocal(localStateMsgDb);
        }
    }

    /**
     * Marks the message recalled with msgFi, then issues the File, HD and Raw deletes built for
     * the same flag.
     */
    public static void recallSuccess(long msgFlag, String msgFi) {
        ImSdkDbUtils.update(OptHelper.getIns().getRCUpdate(msgFlag, msgFi));

        ImSdkDbUtils.delete(OptHelper.getIns().getFileDel(msgFlag));
        ImSdkDbUtils.delete(OptHelper.getIns().getHDDel(msgFlag));
        ImSdkDbUtils.delete(OptHelper.getIns().getRawDel(msgFlag));
    }

    /**
     * Returns true only when every message was sent by the account, is a state message, or is not
     * an unreceived message; the first other message ends the loop with false, and a null or empty
     * list or an empty account also gives false.
     */
    public static boolean isSent(List<MsgBean> msgBeanList, String account) {
        if (msgBeanList == null || msgBeanList.isEmpty() || TextUtils.isEmpty(account)) {
            return false;
        }
        boolean isSent = true;
        for (MsgBean msgBean : msgBeanList) {
            // 如果所有的消息都是自己发出的、状态消息或者已经收到的，则允许发送状态消息
            if (account.equals(msgBean.getF()) || msgBean.isStateMsg() || !msgBean.isUnReceiveMsg()) {
                continue;
            }
            isSent = false;
            break;
        }
        return isSent;
    }

    /**
     * 回调发送结果
     * @param msgFlagId 操作的消息flag
     */
    public static void callbackSendResult(String msgFlagId) {
        // msgFlagId is parsed with ToolUtils.getLong; the message is loaded with MQuery.ALL and
        // its session with SQuery.HAVE, and a query that finds no entry returns without a
        // callback.
        MessageWrapper messageWrapper = ImSdkDbUtils.queryMessage(OptHelper.getIns().getAMQuery(ToolUtils.getLong(msgFlagId)), OptType.MQuery.ALL);
        if (messageWrapper.getMsgEntryDb() == null) {
            return;
        }

        SessionWrapper sessionWrapper = ImSdkDbUtils.querySession(OptHelper.getIns().getSMQuery(messageWrapper.getMsgEntryDb().getSession_flag()), OptType.SQuery.HAVE);
        ImSdkCallbackManager.getInstance().callChange(ModelMapper.getIns().mapSession(sessionWrapper),
                ModelMapper.getIns().mapMessage(messageWrapper));
    }

    public static void callbackRemind(String msgFlagId) {
        // Works like callbackSendResult but builds the message query with getAMAQuery instead of
        // getAMQuery.
        MessageWrapper messageWrapper = ImSdkDbUtils.queryMessage(OptHelper.getIns().getAMAQuery(ToolUtils.getLong(msgFlagId)), OptType.MQuery.ALL);
        if (messageWrapper.getMsgEntryDb() == null) {
            return;
        }

        SessionWrapper sessionWrapper = ImSdkDbUtils.querySession(OptHelper.getIns().getSMQuery(messageWrapper.getMsgEntryDb().getSession_flag()), OptType.SQuery.HAVE);
        ImSdkCallbackManager.getInstance().callChange(ModelMapper.getIns().mapSession(sessionWrapper),
                ModelMapper.getIns().mapMessage(messageWrapper));
    }

    public static void callbackRecallResult(long msgFlagId, int errorCode) {
        // Ids of 0 or less return at once; the message is loaded with MQuery.NO and errorCode is
        // passed straight through to callRecall.
        if (msgFlagId <= 0) {
            return;
        }

        MessageWrapper messageWrapper = ImSdkDbUtils.queryMessage(OptHelper.getIns().getMIQuery(msgFlagId), OptType.MQuery.NO);
        if (messageWrapper.getMsgEntryDb() == null) {
            return;
        }

        SessionWrapper sessionWrapper = ImSdkDbUtils.querySession(OptHelper.getIns().getSMQuery(messageWrapper.getMsgEntryDb().getSession_flag()), OptType.SQuery.HAVE);
        ImSdkCallbackManager.getInstance().callRecall(ModelMapper.getIns().mapSession(sessionWrapper),
                ModelMapper.getIns().mapMessage(messageWrapper), errorCode);
    }

    /**
     * 是否为助手的消息：列表中的消息都属于常驻会话（ToolUtils.getResidentTag()）
     */
    public static boolean isAssistant(List<MsgBean> msgBeanList, String account) {
        // A null or empty list, or an empty account, gives false rather than the vacuous true of
        // an empty loop.
        if (msgBeanList == null || msgBeanList.isEmpty() || TextUtils.isEmpty(account)) {
            return false;
        }
        for (MsgBean msgBean : msgBeanList) {
            if (!ToolUtils.getResidentTag().equals(getSessionFlag(msgBean, account))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 消息所属的会话：发给自己的为发送者，否则为接收者（对方账号或群组ID）
     */
    private static String getSessionFlag(MsgBean msgBean, String account) {
        // Example with account A: B to A gives B, A to B gives B, and B to group G gives G.
        return account.equals(msgBean.getTo()) ? msgBean.getF() : msgBean.getTo();
    }

    /**
     * 处理收到的消息：保存新消息及其会话，状态消息更新其所指的消息，别人发来的@消息保存为@记录；
     * 别人发来的新消息保存一条待发送的"已接收"状态。新保存的和状态真正变化的消息回调出去。
     */
    public static void receiveMessages(List<MsgBean> list, String account) {
        for (MsgBean msgBean : list) {
            // Anything not sent by account counts as received, including messages addressed to a
            // group.
            boolean received = !account.equals(msgBean.getF());
            if (msgBean.isStateMsg()) {
                // A state message carries the target's server id in c; the callback fires only if
                // the local id is found and the state update changed at least one row, so a
                // repeated state stays silent.
                long id = ImSdkDbUtils.queryIdByServerId(OptHelper.getIns().getIdByServerId(msgBean.getC()));
                if (id > 0 && ImSdkDbUtils.update(OptHelper.getIns().getStateUpdate(id,
                        ModelMapper.getIns().getState(msgBean.getStat(), true))) > 0) {
                    callbackSendResult(String.valueOf(id));
                }
            } else if (msgBean.getT() == MsgBean.TYPE_REMIND) {
                saveRemind(msgBean, received);
            } else {
                // 别人发给自己的是单聊，发到群组ID的是群聊；自己发的沿用已有的会话
                int sessionType = received && !account.equals(msgBean.getTo()) ? 2 : 1;
                long id = ImSdkDbUtils.saveMessage(ModelMapper.getIns().getMsgEntry(msgBean,
                        getSessionFlag(msgBean, account), received), sessionType);
                // A non-positive id skips both the received state and the callback, so a message
                // pulled twice does not queue a second state.
                if (id <= 0) {
                    // 已经保存过
                    continue;
                }
                if (received) {
                    saveReceivedState(msgBean, account);
                }
                // Messages sent by the account itself also reach the callback once they are saved.
                callbackSendResult(String.valueOf(id));
            }
        }
    }

    /**
     * 别人发来的@消息保存为@记录，已保存过的不再保存
     */
    private static void saveRemind(MsgBean msgBean, boolean received) {
        // Skips own reminders, content that does not parse as RemindContent, and reminders whose i
        // already has a record; the record stores the reminded server id, sst, sender, target and
        // 1.
        RemindContent remindContent = JsonUtils.mapGson(msgBean.getC(), RemindContent.class);
        if (!received || remindContent == null
            || ImSdkDbUtils.queryIdByServerId(OptHelper.getIns().getAttQuery(msgBean.getI())) != 0) {
            return;
        }
        ImSdkDbUtils.saveAttention(msgBean.getI(), remindContent.getServerId(),
                msgBean.getSst(), msgBean.getF(), msgBean.getTo(), 1);
    }

    /**
     * 待发送的"已接收"状态，发给消息的发送者
     */
    private static void saveReceivedState(MsgBean msgBean, String account) {
        // Builds one STAT_RECEIVED state addressed to the sender, with c set to the message's i.
        // It is stored as a one-element JSON array, the same shape saveFailState writes, so
        // queryLocalStates returns both kinds alike.
        StateBean stateBean = new StateBean();
        stateBean.setStat(MsgBean.STAT_RECEIVED);
        stateBean.setC(String.valueOf(msgBean.getI()));
        stateBean.setT(MsgBean.TYPE_STATE);
        stateBean.setTo(msgBean.getF());
        stateBean.setF(account);

        LocalStateMsgDb localStateMsgDb = new LocalStateMsgDb();
        localStateMsgDb.setContent(JsonUtils.getGson().toJson(Collections.singletonList(stateBean)));
        localStateMsgDb.setSendTime(ImSdkConfigManager.getInstance().getCurrentMillis());
        ImSdkDbUtils.saveLocal(localStateMsgDb);
    }

    /**
     * 所有待发送的状态
     */
    public static List<LocalStateMsgDb> queryLocalStates() {
        return ImSdkDbUtils.queryLocalStates();
    }

    /**
     * 保存要发送的消息（发送中）
     *
     * @return 消息的本地标识，发送时作为flagid
     */
    public static long saveSendMessage(MsgBean msgBean) {
        // The session flag is the target, the sender is forced to the logged-in account, the state
        // is SENDING, the time is the current millis, and the message is saved with session type
        // 1.
        MsgEntryDb entry = ModelMapper.getIns().getMsgEntry(msgBean, msgBean.getTo(), false);
        entry.setMsg_from(ImSdkConfigManager.getInstance().getAccount());
        entry.setState(IMMessage.STATE_SENDING);
        entry.setMsg_time(ImSdkConfigManager.getInstance().getCurrentMillis());
        return ImSdkDbUtils.saveMessage(entry, 1);
    }

    /**
     * 清空一个会话的消息
     */
    public static void clearSessionMessages(String sessionFlag) {
        // Null or empty flags return early, because clearMessages(null) is the clear-all path used
        // by clearAllMessages.
        if (TextUtils.isEmpty(sessionFlag)) {
            return;
        }
        ImSdkDbUtils.clearMessages(sessionFlag);
    }

    /**
     * 清空所有会话的消息
     */
    public static void clearAllMessages() {
        ImSdkDbUtils.clearMessages(null);
    }
}
