package com.ralvalor.imsdk.http.receipt.request;

/**
 * 回执请求的基类
 */
public class MssBaseRequest {
}
