/*
 * Pairs a queried session with its last message as a plain holder; lastMessage stays null until
 * set, unlike the file list in MessageWrapper, which starts empty.
 */
package com.ralvalor.imsdk.db.wrapper;

import com.ralvalor.imsdk.db.bean.SessionEntryDb;

/**
 * 查询到的会话：sessionEntryDb为空表示没有找到，lastMessage只在SQuery.HAVE时填入
 */
public class SessionWrapper {
    private SessionEntryDb sessionEntryDb;
    private MessageWrapper lastMessage;

    public SessionEntryDb getSessionEntryDb() {
        return sessionEntryDb;
    }

    public void setSessionEntryDb(SessionEntryDb sessionEntryDb) {
        this.sessionEntryDb = sessionEntryDb;
    }

    public MessageWrapper getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(MessageWrapper lastMessage) {
        this.lastMessage = lastMessage;
    }
}
