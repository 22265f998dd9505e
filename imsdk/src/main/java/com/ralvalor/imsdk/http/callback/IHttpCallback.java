package com.ralvalor.imsdk.http.callback;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * IM请求的回调
 */
public interface IHttpCallback {

    /**
     * @param jsonObject 服务器返回的json
     */
    void onSuccess(JSONObject jsonObject);

    /**
     * @param code       错误码
     * @param jsonObject 请求的json
     */
    void onFailed(int code, JSONObject jsonObject);

    /**
     * @param code              HTTP状态码
     * @param requestJsonObject 请求的json
     * @param result            服务器返回的错误内容
     */
    void onFailed(int code, JSONObject requestJsonObject, @NonNull String result);

    void onNetChanged(int netType, JSONObject jsonObject);
}
