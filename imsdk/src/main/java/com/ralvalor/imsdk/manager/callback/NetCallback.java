package com.ralvalor.imsdk.manager.callback;

/**
 * 网络状态回调
 */
public interface NetCallback {

    /**
     * @param code 网络状态码：10000、40000 已连接，40007 服务器断开，40004 无连接
     */
    void NetChanged(int code);
}
