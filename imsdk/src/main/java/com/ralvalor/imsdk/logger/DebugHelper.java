/*
 * Writes lists of sessions, messages and received message beans to the debug log through Logger,
 * in a block form that is easy to read. Each method takes a method label that prefixes every line,
 * then prints a BEGIN marker, one line per item and an END marker. When the list is null or empty,
 * it prints a single line instead. Session lines are built by hand from their fields, while
 * messages and non-state beans rely on their own toString.
 */
package com.ralvalor.imsdk.logger;

import com.ralvalor.imsdk.http.bean.MsgBean;
import com.ralvalor.imsdk.model.IMMessage;
import com.ralvalor.imsdk.model.IMSession;

import java.util.List;

/**
 * debug Helper help log format more easy to view .
 */
public class DebugHelper {


    /**
     * log a session;
     */
    public static void logIMSessions(String method , List<IMSession> sessions){

        // A null or empty list prints as the label followed by "null" or "[]", with no begin or
        // end markers.
        if(sessions==null || sessions.isEmpty()){
            Logger.getLogger().d(method + sessions);
            return;
        }

        Logger.getLogger().d(method + "--------------------------[SESSION BEGIN]-----------------------------");
        StringBuilder builder;
        for (IMSession session : sessions) {

            // The builder is recreated for each session so entries don't pile up. Each entry reads
            // [id, partner, remind count, display time as yyyy/MM/dd HH:mm:ss, last msg {...}].
            builder = new StringBuilder("[");
            builder.append(session.getId()).append(", ").
                    append(session.getImPartner()).append(", ").
                    append(session.getRemindCount()).append(", ").
                    append(Logger.getLogger().formatTime(session.getDisplayTime())).
                    append(", last msg {");
            // The last message's id, sender, state and fail code come first, then a newline and
            // the body, and then both brackets close.
            if(session.getLastMessage()!=null){
                builder.append(session.getLastMessage().getIMMessageId()).
                        append(", ").append(session.getLastMessage().getFrom()).append(", ").
                        append(session.getLastMessage().getState()).append(", ").
                        append(session.getLastMessage().getFailCode()).append(", ").
                        append("\n").append(session.getLastMessage().getMessageBody()).
                        append("}]");
            }else{
                // Without a last message this appends "null", so the entry ends with last msg
                // {null}].
                builder.append(session.getLastMessage()).append("}]");
            }
                    Logger.getLogger().d(method + builder.toString());
        }
        Logger.getLogger().d(method + "--------------------------[SESSION END]-----------------------------");

    }

    /***
     * log a message;
     * @param method    log it`s method;
     * @param messages  message list;
     */
    public static void logIMMessages(String method, List<IMMessage> messages) {
        if(messages==null || messages.isEmpty()){
            Logger.getLogger().d(method + messages);
            return;
        }

        Logger.getLogger().d(method + "--------------------------[MESSAGE BEGIN]-----------------------------");
        for (IMMessage message : messages) {
            // Each message goes out as a separate log call through its own toString.
            Logger.getLogger().d(method + message);
        }
        Logger.getLogger().d(method + "--------------------------[MESSAGE END]-----------------------------");
    }
    /**
     * 格式化打印MsgBean的记录内容;
     */
    public static void logMsgBean(String method,List<MsgBean> list) {
        // Appends the current epoch-millisecond time to the label once, so every line of this
        // dump, including the empty-list line, shares the same timestamp.
        method = method + ", time = " + System.currentTimeMillis();
        if(list==null || list.isEmpty()){
            Logger.getLogger().d(method + list);
            return;
        }
        Logger.getLogger().d(method + "--------------------------[RECEIVE BEGIN]-----------------------------");
        for (MsgBean msgBean : list) {
            // State beans are shortened to their i, c and stat values, while all other beans print
            // through toString.
            if(msgBean.isStateMsg()) {
                Logger.getLogger().d(method + " [" +
                        msgBean.getI() + ", " +
                        msgBean.getC() + ", " +
                        msgBean.getStat() + "] \n");
            }else{
                Logger.getLogger().d(method +msgBean);
            }
        }
        Logger.getLogger().d(method + "--------------------------[RECEIVE END]-----------------------------");

    }

}
