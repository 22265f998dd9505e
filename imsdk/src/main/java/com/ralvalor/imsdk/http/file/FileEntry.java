/*
 * Tracks one file transfer as mutable state shared between the caller and OkHttpManager. The
 * upload stores fid once the server issues it. Progress listeners overwrite tSize with the bytes
 * moved so far. count records whether a corrective re-download has already run. Cancelling and
 * duplicate checks match the id in its string form.
 */
package com.ralvalor.imsdk.http.file;

import com.ralvalor.imsdk.constant.ImSdkFileConstant.FileState;
import com.ralvalor.imsdk.constant.ImSdkFileConstant.FileType;

/**
 * 文件传输实体：上传、下载的文件及其进度
 */
public class FileEntry {
    private long id;                // 本地标识（文件所属消息的本地ID），也是请求的Tag
    private String fid;             // 文件服务器上的文件ID
    private String path;            // 文件原路径
    private String encryptPath;     // 上传、下载使用的文件路径
    private long encryptSize;       // 文件大小
    /**
     * Updated from progress callbacks; a ranged download resumes from this offset, while a full
     * re-download starts at zero instead.
     */
    private long tSize;             // 已传输的大小
    private int msgType;            // 消息类型
    private FileType type;          // 文件类型
    private FileState state;        // 传输状态
    private String suffix;          // 文件后缀
    private String md5;             // 文件MD5
    /**
     * Stays 0 until downloadFileAgain sets it to 1, which lets a failed integrity check trigger
     * one fresh download and no more.
     */
    private int count;              // 校验失败后重新下载的次数

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getEncryptPath() {
        return encryptPath;
    }

    public void setEncryptPath(String encryptPath) {
        this.encryptPath = encryptPath;
    }

    public long getEncryptSize() {
        return encryptSize;
    }

    public void setEncryptSize(long encryptSize) {
        this.encryptSize = encryptSize;
    }

    public long gettSize() {
        return tSize;
    }

    public void settSize(long tSize) {
        this.tSize = tSize;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public FileType getType() {
        return type;
    }

    public void setType(FileType type) {
        this.type = type;
    }

    public FileState getState() {
        return state;
    }

    public void setState(FileState state) {
        this.state = state;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * 是否已经重新下载过
     */
    public boolean isFinish() {
        // Any positive count means the single allowed retry is used up; it does not mean the
        // transfer itself finished.
        return count > 0;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        return "FileEntry{id=" + id + ", fid='" + fid + "', encryptPath='" + encryptPath
                + "', encryptSize=" + encryptSize + ", tSize=" + tSize + ", type=" + type + '}';
    }
}
