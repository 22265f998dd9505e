/*
 * Holds a batch-update outcome. The code counts as success only when it is 0, and a list of failed
 * messages can be set after construction.
 */
package com.ralvalor.imsdk.http.receipt.result;

import com.ralvalor.imsdk.http.receipt.request.param.MssBaseInfo;

import java.util.List;

/**
 * 批量更新的结果，code为0表示全部成功，否则failResult为更新失败的消息
 */
public class MssBatchResult {
    private int code;
    private List<MssBaseInfo> failResult;

    public MssBatchResult(int code) {
        this.code = code;
    }

    public boolean success() {
        return code == 0;
    }

    /**
     * Stores the list as given. It stays null if never set or if the parsed value was null.
     */
    public void setFailResult(List<MssBaseInfo> failResult) {
        this.failResult = failResult;
    }
}
