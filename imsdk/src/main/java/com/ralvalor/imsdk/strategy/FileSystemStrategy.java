/*
 * Hands file uploads and downloads to whichever HttpManager is passed in each call, and holds no
 * state of its own. Resuming an upload makes the same uploadFile call as starting one. Callers can
 * therefore swap managers per call without changing this class.
 */
package com.ralvalor.imsdk.strategy;

import com.ralvalor.imsdk.http.file.FileEntry;
import com.ralvalor.imsdk.http.file.callback.IFileDownloadCallback;
import com.ralvalor.imsdk.http.file.callback.IFileUploadCallback;
import com.ralvalor.imsdk.manager.HttpManager;

/**
 * 文件系统策略：将文件的上传、下载交给网络管理类执行
 */
public class FileSystemStrategy {

    public void startUploadFile(HttpManager manager, FileEntry fileEntry, IFileUploadCallback callback) {
        manager.uploadFile(fileEntry, callback);
    }

    /**
     * 恢复上传即重新上传
     */
    public void resumeUploadFile(HttpManager manager, FileEntry fileEntry, IFileUploadCallback callback) {
        manager.uploadFile(fileEntry, callback);
    }

    public void downloadFile(HttpManager manager, FileEntry fileEntry, boolean reDownload,
                             IFileDownloadCallback callback) {
        // The reDownload flag is passed through unchanged.
        manager.downloadFile(fileEntry, reDownload, callback);
    }
}
