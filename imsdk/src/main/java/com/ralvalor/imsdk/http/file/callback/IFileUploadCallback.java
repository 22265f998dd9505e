/*
 * Receives upload events from OkHttpManager: start once the file ID arrives, progress percent,
 * then finish or an error code.
 */
package com.ralvalor.imsdk.http.file.callback;

import com.ralvalor.imsdk.http.file.FileEntry;

/**
 * 文件上传回调
 */
public interface IFileUploadCallback {

    /**
     * 获取到文件ID，开始上传
     */
    void uploadFileStart(FileEntry fileEntry);

    void uploadFileProgressUpdate(int percent, FileEntry fileEntry);

    void uploadFileFinish(FileEntry fileEntry);

    void uploadFileError(int code, FileEntry fileEntry);
}
