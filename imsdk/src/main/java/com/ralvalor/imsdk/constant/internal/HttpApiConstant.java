package com.ralvalor.imsdk.constant.internal;

/**
 * IM服务器接口常量
 */
public class HttpApiConstant {

    /**
     * IM请求类型
     */
    public enum IMRequestType {
        LOGIN,      // 登录（同步服务器时间）
        LOGOUT,     // 登出
        NORMAL,     // 普通消息
        RECALL,     // 撤回消息
        PULL,       // 拉取消息
        STATE,      // 状态消息
        REMIND      // @提醒
    }
}
