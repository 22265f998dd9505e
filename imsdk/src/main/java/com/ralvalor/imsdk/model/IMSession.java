/*
 * Immutable client view of a conversation: local id, partner flag, type, reminder count, display
 * time and last message, as ModelMapper.mapSession fills them.
 */
package com.ralvalor.imsdk.model;

/**
 * 会话
 */
public class IMSession {
    private final long id;
    //会话标识：单聊为对方账号，群聊为群组ID
    private final String imPartner;
    //1单聊，2群聊
    private final int sessionType;
    /**
     * Taken from the session row's reminded count.
     */
    private final int remindCount;
    private final long displayTime;
    /**
     * Null when the session has no stored last message.
     */
    private final IMMessage lastMessage;

    public IMSession(long id, String imPartner, int sessionType, int remindCount, long displayTime, IMMessage lastMessage) {
        this.id = id;
        this.imPartner = imPartner;
        this.sessionType = sessionType;
        this.remindCount = remindCount;
        this.displayTime = displayTime;
        this.lastMessage = lastMessage;
    }

    public long getId() {
        return id;
    }

    public String getImPartner() {
        return imPartner;
    }

    public int getSessionType() {
        return sessionType;
    }

    public int getRemindCount() {
        return remindCount;
    }

    public long getDisplayTime() {
        return displayTime;
    }

    public IMMessage getLastMessage() {
        return lastMessage;
    }
}
