/*
 * Holds per-request settings: a message id, a timeout type taken from the three TIMEOUT constants,
 * a string options map and a request type. The is*Timeout methods compare timeoutType with those
 * constants, and options can be replaced whole or filled one entry at a time.
 */
package com.ralvalor.imsdk.http.config;

import com.ralvalor.imsdk.constant.internal.HttpApiConstant;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能描述:
 * 网络请求配置
 */
public class ImRequestConfig {
    //超时类型
    public final static int TIMEOUT_DEFAULT     = 0;
    public final static int TIMEOUT_MIN_REQUEST = 1;
    public final static int TIMEOUT_SEC_REQUEST = 2;

    private String msgId;                       // message  id
    /**
     * Starts at 0, so a new config counts as TIMEOUT_DEFAULT until setTimeoutType is called; any
     * value other than 0, 1 or 2 makes all three is*Timeout checks false.
     */
    private int timeoutType;
    /**
     * Starts as an empty map so setOptions(key, value) works on a fresh config.
     */
    private Map<String, String> options = new HashMap<>();
    private HttpApiConstant.IMRequestType pType;           // 数据解析类型

    /**
     * pType stays null with this constructor until setpType is called.
     */
    public ImRequestConfig() {

    }
    public ImRequestConfig(HttpApiConstant.IMRequestType ptype) {
        pType = ptype;
    }


    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public int getTimeoutType() {
        return timeoutType;
    }

    public void setTimeoutType(int timeoutType) {
        this.timeoutType = timeoutType;
    }

    public boolean isDefaultTimeout() {
        return timeoutType == TIMEOUT_DEFAULT;
    }

    public boolean isMinTimeout() {
        return timeoutType == TIMEOUT_MIN_REQUEST;
    }

    public boolean isSecTimeout() {
        return timeoutType == TIMEOUT_SEC_REQUEST;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    /**
     * Later single-entry calls write into the map passed here; a null map makes them throw
     * NullPointerException.
     */
    public void setOptions(Map<String, String> options) {
        this.options = options;
    }

    public void setOptions(String key, String value) {
        // A duplicate key overwrites the earlier value.
        options.put(key, value);
    }


    public HttpApiConstant.IMRequestType getpType() {
        return pType;
    }

    public void setpType(HttpApiConstant.IMRequestType pType) {
        this.pType = pType;
    }

    @Override
    public String toString() {
        return "ImRequestConfig{" +
                "msgId='" + msgId + '\'' +
                ", timeoutType=" + timeoutType +
                ", options=" + options +
                ", parseType=" + pType +
                '}';
    }
}
