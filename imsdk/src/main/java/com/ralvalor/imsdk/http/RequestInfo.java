/*
 * Bundles the data for one receipt POST: the target URL, the JSON body sent as is, a long tag that
 * OkHttpManager.postAsync sets as the request tag, the request kind, and a header map that starts
 * empty and is filled through getHeaders.
 */
package com.ralvalor.imsdk.http;

import java.util.HashMap;
import java.util.Map;

/**
 * 回执请求信息：地址、json内容、标识和请求头
 */
public class RequestInfo {

    public enum RequestType {
        READ,       // 查询已读、未读回执
        RECEIPTS    // 批量更新群消息状态
    }

    private String url;
    private String json;
    private long tag;
    private RequestType type;
    private Map<String, String> headers = new HashMap<>();

    public RequestInfo(String url, String json, long tag, RequestType type) {
        this.url = url;
        this.json = json;
        this.tag = tag;
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public String getJson() {
        return json;
    }

    public long getTag() {
        return tag;
    }

    public RequestType getType() {
        return type;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        return "RequestInfo{url='" + url + "', json=" + json + ", tag=" + tag + ", type=" + type + '}';
    }
}
