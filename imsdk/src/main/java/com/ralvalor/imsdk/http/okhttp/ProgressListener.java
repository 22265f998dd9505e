package com.ralvalor.imsdk.http.okhttp;

/**
 * 传输进度监听
 */
public interface ProgressListener {

    /**
     * @param transfered 已传输的字节数（从文件开头计算）
     * @param percent    整个文件的进度百分比
     * @param done       是否传输完毕
     */
    void update(long transfered, int percent, boolean done);
}
