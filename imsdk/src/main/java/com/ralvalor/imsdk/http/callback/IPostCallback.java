/*
 * Reports the outcome of a receipt POST together with the RequestInfo that was sent.
 */
package com.ralvalor.imsdk.http.callback;

import com.ralvalor.imsdk.http.RequestInfo;

/**
 * 回执请求的回调
 */
public interface IPostCallback {

    void onSuccess(String result, RequestInfo requestInfo);

    void onFailed(int code, RequestInfo requestInfo);
}
