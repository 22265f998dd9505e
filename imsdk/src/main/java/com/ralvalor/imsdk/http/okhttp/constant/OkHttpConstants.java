/*
 * Shared constants for the HTTP layer: methods, media types, header and query names, status and
 * error codes, exception messages matched by text, and the chunk size used to split uploads.
 */
package com.ralvalor.imsdk.http.okhttp.constant;

import okhttp3.MediaType;

/**
 * 类描述：OkHttp相关常量
 */
public final class OkHttpConstants {

    // 请求方法
    public static final String METHOD_POST = "POST";
    public static final String METHOD_PUT = "PUT";

    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8"); // 请求体，json
    public static final MediaType MEDIA_TYPE_FILE = MediaType.parse("application/octet-stream"); // 请求体，bit流

    public static final String HEADER_NAME_TICKET = "ticket"; // 请求头，票据
    public static final String HEADER_NAME_RANGE = "RANGE"; // 请求头，下载范围
    public static final String HEADER_NAME_FILE_NAME = "filename"; // 请求头，文件名
    public static final String HEADER_NAME_FILE_SIZE = "filesize"; // 请求头，文件大小
    public static final String HEADER_NAME_FILE_ID = "fileid"; // 请求头，文件ID

    /**
     * A format pattern for an open-ended byte range; formatting it with 5242880 gives
     * bytes=5242880-.
     */
    public static final String HEADER_VALUE_RANGE = "bytes=%d-"; // 请求头的值，下载范围

    public static final String QUERY_NAME_TIMESTAMP = "ts"; // 查询参数，时间戳
    public static final String QUERY_NAME_SIGN = "sign"; // 查询参数，签名串
    public static final String QUERY_NAME_USER_ID = "userid"; // 查询参数，用户ID

    public static final String JSON_NAME_FILE_ID = "fileid"; // JSON字段，文件ID
    public static final String JSON_NAME_CRC32 = "crc32"; // JSON字段，CRC32校验码

    public static final int CODE_BAD_REQUEST = 400; // 响应码，400状态
    public static final int CODE_UNAUTHORIZED = 401; // 响应码，401状态

    /**
     * 5 × 1024 × 1024 bytes; chunk n of an upload starts at n times this value, so changing it
     * moves where every chunk begins.
     */
    public static final int CHUNK_LENGTH = 5242880; // 上传、下载最大分块(5M)
    /**
     * Compared by exact string equality with an IOException message to detect a canceled call, so
     * any other wording is treated as an ordinary failure.
     */
    public static final String EXCEPTION_MESSAGE_CANCEL = "Canceled"; // 异常消息，请求取消
    public static final String EXCEPTION_MESSAGE_ETIMEDOUT = "recvfrom failed: ETIMEDOUT (Connection timed out)"; // 异常消息，服务器超时
    public static final String EXCEPTION_MESSAGE_CONNECTION_ABORT = "Software caused connection abort"; // 异常消息，连接中断

    public static final int ERROR_CODE_NOT_FRIEND = 703; // 错误码，非好友关系
    /**
     * Checked alongside ERROR_CODE_NOT_FRIEND against the code or errCode field of a failed
     * response body to stop retrying.
     */
    public static final int ERROR_CODE_TICKET_EXPIRED = 0x00009008; // 错误码，票据过期
}
