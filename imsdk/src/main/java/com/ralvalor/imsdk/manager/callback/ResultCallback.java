package com.ralvalor.imsdk.manager.callback;

import com.ralvalor.imsdk.http.bean.MsgBean;

import java.util.List;

/**
 * 消息同步结果回调
 */
public interface ResultCallback {

    /**
     * 拉取到的消息
     */
    void ReceiveMessage(List<MsgBean> list);

    /**
     * 拉取消息之前发送本地保存的状态
     */
    void SendState();

    /**
     * 状态发送结束，释放该状态
     *
     * @param key 状态的本地标识
     */
    void RemoveState(long key);
}
