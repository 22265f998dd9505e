package com.ralvalor.imsdk.db.helper;

/**
 * 查询方式
 */
public class OptType {

    /**
     * 消息查询：ALL 连同消息的文件记录，NO 只查消息
     */
    public enum MQuery {
        ALL, NO
    }

    /**
     * 会话查询：HAVE 连同会话的最后一条消息，NO 只查会话
     */
    public enum SQuery {
        HAVE, NO
    }
}
