/*
 * Holds the server ID of the reminded message, exposed by one getter.
 */
package com.ralvalor.imsdk.model.internal.content;

/**
 * @提醒消息的内容，serverId为被提醒消息的服务器ID
 */
public class RemindContent {

    private long serverId;

    public long getServerId() {
        return serverId;
    }
}
