/*
 * Receives download events from OkHttpManager: progress percent, completion after integrity
 * checks, errors with a code, pauses on cancel, and network-change codes.
 */
package com.ralvalor.imsdk.http.file.callback;

import com.ralvalor.imsdk.http.file.FileEntry;

/**
 * 文件下载回调
 */
public interface IFileDownloadCallback {

    void downloadFileProgressUpdate(int percent, FileEntry fileEntry);

    void downloadFileFinish(FileEntry fileEntry);

    void downloadFileError(int code, FileEntry fileEntry);

    void downloadFilePause(FileEntry fileEntry);

    void downloadNetChanged(int code, FileEntry fileEntry);
}
