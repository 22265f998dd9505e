/*
 * Reply to a state or recall send: an Ext block plus the list of failed state results, each read
 * through a getter.
 */
package com.ralvalor.imsdk.http.result;

import com.ralvalor.imsdk.http.bean.Ext;

import java.util.List;

/****
 * @说明: 状态、撤回消息的返回值，value为发送失败的状态
 */
public class StateResultN {

    private Ext ext;

    private List<FailStateResult> value;

    public Ext getExt() {
        return ext;
    }

    public List<FailStateResult> getValue() {
        return value;
    }
}
