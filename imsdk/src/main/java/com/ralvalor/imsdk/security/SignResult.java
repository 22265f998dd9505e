/*
 * Immutable triple of signature, timestamp and user ID that the client returns from
 * ImSdkCallback.getSign for file-server operations.
 */
package com.ralvalor.imsdk.security;

/**
 * 文件服务器签名结果，由客户端提供
 */
public class SignResult {
    private String sign;
    private String ts;
    private String userId;

    public SignResult(String sign, String ts, String userId) {
        this.sign = sign;
        this.ts = ts;
        this.userId = userId;
    }

    public String getSign() {
        return sign;
    }

    public String getTs() {
        return ts;
    }

    public String getUserId() {
        return userId;
    }
}
