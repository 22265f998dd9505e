/*
 * Builds the request parameter objects for login, message send, reminder, state and pull, plus the
 * request configuration, filling in the account and card id fixed at construction. Local message
 * flags are sent as strings. ImSdkCallbackManager supplies the ticket and the extension string
 * attached to normal sends and state sends. getPullAccord gives the starting pull window, which
 * MsgManagerHelper.querySyncAccord later fills from stored checkpoints.
 */
package com.ralvalor.imsdk.manager.msg;

import com.ralvalor.imsdk.constant.internal.HttpApiConstant;
import com.ralvalor.imsdk.http.bean.Condition;
import com.ralvalor.imsdk.http.bean.MsgBean;
import com.ralvalor.imsdk.http.config.ImRequestConfig;
import com.ralvalor.imsdk.http.param.Info;
import com.ralvalor.imsdk.http.param.LoginParaN;
import com.ralvalor.imsdk.http.param.MsgParaN;
import com.ralvalor.imsdk.http.param.PullParaN;
import com.ralvalor.imsdk.http.param.ReminderPara;
import com.ralvalor.imsdk.http.param.StatePar;
import com.ralvalor.imsdk.http.param.StateParaN;
import com.ralvalor.imsdk.manager.ImSdkCallbackManager;
import com.ralvalor.imsdk.manager.ImSdkConfigManager;
import com.ralvalor.imsdk.model.internal.content.RemindContent;
import com.ralvalor.imsdk.util.JsonUtils;

public class MsgParamGen {

    private String account;
    private String cardId;

    public MsgParamGen(String account, String cardId) {
        this.account = account;
        this.cardId = cardId;
    }

    public LoginParaN getLoginPara() {
        Info info = new Info(cardId, account);
        return new LoginParaN(info, null);
    }

    /**
     * 普通消息转换
     * @param msg 普通消息
     * @param flag 消息id
     */
    public MsgParaN getSendPara(MsgBean msg, long flag) {
        // Sets fi on the caller's bean itself, so the MsgBean passed in carries the card id
        // afterwards.
        msg.setFi(cardId);

        return new MsgParaN(msg, msg.getTo(), String.valueOf(flag), 1,
                ImSdkCallbackManager.getInstance().getSendMessageParamExt());
    }

    public MsgParaN getSendRemindPara(MsgBean msg, long flag) {
        // Reminder sends use a fixed extension with checkFri set to 2 instead of the callback
        // manager's extension.
        return new MsgParaN(msg, msg.getTo(), String.valueOf(flag), 1,
            "{\"checkFri\":2}");
    }

    /**
     * 转换成提醒参数
     * @param msg 提醒消息
     * @param flag msgFlag
     */
    public ReminderPara getReminderPara(MsgBean msg, long flag) {
        String c = msg.getC();
        RemindContent remindContent = JsonUtils.mapGson(c, RemindContent.class);
        // Returns null when c does not parse as RemindContent, so callers must check the result
        // before sending.
        if (remindContent == null) {
            return null;
        }
        return new ReminderPara(msg, msg.getTo(), remindContent.getServerId(),
                1, String.valueOf(flag), "");
    }

    public StatePar getSendStatePara(String states, long msgFlag) {
        // The current millis from the config manager is sent as fst.
        StateParaN stateParaN = getStateParaN(states, ImSdkConfigManager.getInstance().getCurrentMillis());
        return new StatePar<>(stateParaN, String.valueOf(msgFlag), ImSdkCallbackManager.getInstance().getSendMessageParamExt());
    }

    public PullParaN getPullPara(long synId, int size, Condition conditions) {
        // A synId of 0 or less is sent as an empty string; for example, 0 gives "" and 120 gives
        // "120".
        String syn = "";
        if (synId > 0) {
            syn = String.valueOf(synId);
        }
        return new PullParaN<>(account, syn, size, conditions, null);
    }

    public ImRequestConfig getRequestConfig(HttpApiConstant.IMRequestType requestType, long msgFlag) {
        ImRequestConfig imRequestConfig = new ImRequestConfig(requestType);
        imRequestConfig.setTimeoutType(getTimeoutType(requestType));
        imRequestConfig.setOptions("ticket", ImSdkCallbackManager.getInstance().getTicket());
        // The message id option is set only for positive flags, so requests with flag 0 carry
        // none.
        if (msgFlag > 0) {
            imRequestConfig.setMsgId(String.valueOf(msgFlag));
        }
        return imRequestConfig;
    }

    public PullAccord getPullAccord() {
        PullAccord pullAccord = new PullAccord();
        // startId 0 with endId -1 makes needQueryEnd true, so the server's latest id is queried
        // first; PE 1 makes the first page size 4.
        pullAccord.setStartId(0);
        pullAccord.setEndId(-1L);
        pullAccord.setPE(1);
        return pullAccord;
    }

    /**
     * 获取对应的超时策略类型
     * @param type 请求类型
     * @return 超时策略类型
     */
    private int getTimeoutType(HttpApiConstant.IMRequestType type) {
        int timeoutType;
        // RECALL and NORMAL get their own timeout types; every other request type falls back to
        // TIMEOUT_DEFAULT.
        switch (type) {
            case RECALL:
                //撤回的超时策略类型
                timeoutType = ImRequestConfig.TIMEOUT_SEC_REQUEST;
                break;
            case NORMAL:
                //内部的超时策略类型
                timeoutType = ImRequestConfig.TIMEOUT_MIN_REQUEST;
                break;
            default:
                timeoutType = ImRequestConfig.TIMEOUT_DEFAULT;
                break;
        }

        return timeoutType;
    }

    private StateParaN getStateParaN(String states, long sendTime) {
        StateParaN stateParaN = new StateParaN();
        stateParaN.setContent(states);
        stateParaN.setFst(String.valueOf(sendTime));
        stateParaN.setFi(cardId);
        // For state messages i, sst and lc are all sent as "-1", while fst holds the send time
        // passed in.
        stateParaN.setI("-1");
        stateParaN.setSst("-1");
        stateParaN.setLc("-1");

        return stateParaN;
    }
}
