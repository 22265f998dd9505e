/*
 * Abstract base for the SDK's HTTP layer. init reads keystore and certificate settings from
 * ImSdkConfigManager and hands them to a subclass client builder. It also creates the
 * FileSystemStrategy used later. Public entry points check IM send, upload and download requests
 * first. Requests that pass go to abstract transport methods or to the strategy, which receives
 * this manager. Requests that fail report a numeric code through their callback instead of
 * throwing. init must run before the upload, resume or download paths, because those paths
 * dereference the strategy it creates.
 */
package com.ralvalor.imsdk.manager;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvalor.imsdk.constant.internal.HttpApiConstant;
import com.ralvalor.imsdk.http.RequestInfo;
import com.ralvalor.imsdk.http.callback.IHttpCallback;
import com.ralvalor.imsdk.http.callback.IPostCallback;
import com.ralvalor.imsdk.http.config.ImRequestConfig;
import com.ralvalor.imsdk.http.file.FileEntry;
import com.ralvalor.imsdk.http.file.callback.IFileDownloadCallback;
import com.ralvalor.imsdk.http.file.callback.IFileUploadCallback;
import com.ralvalor.imsdk.logger.Logger;
import com.ralvalor.imsdk.manager.callback.NetCallback;
import com.ralvalor.imsdk.strategy.FileSystemStrategy;
import com.ralvalor.imsdk.strategy.FileSystemStrategyFactory;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public abstract class HttpManager {
    /**
     * Set by init and may stay null, so subclasses must check it before use.
     */
    protected @Nullable
    NetCallback mCallback;
    /**
     * Stays null until init runs. uploadStart, uploadFileResume and download all call through it
     * without a check.
     */
    private FileSystemStrategy mFileSystemStrategy;

    public void init(@NonNull Context context, @Nullable NetCallback callback) {
        mFileSystemStrategy = FileSystemStrategyFactory.createFileSystemStrategy();
        mCallback = callback;
        int keyStore = ImSdkConfigManager.getInstance().getKeyStore();
        String cert = ImSdkConfigManager.getInstance().getCert();
        int fileKeyStore = ImSdkConfigManager.getInstance().getFileKeyStore();
        String fileCert = ImSdkConfigManager.getInstance().getFileCert();
        // A file keystore id of -1 selects the single-client path. Any other value makes the
        // subclass build a second client from the file keystore and certificate.
        if (fileKeyStore != -1) {
            initTwoClient(context, keyStore, cert, fileKeyStore, fileCert);
        } else {
            initClient(context, keyStore, cert);
        }
    }

    protected abstract void initClient(Context context, int keyStore, String cert);

    protected abstract void initTwoClient(Context context, int keyStore, String cert, int fileKeyStore, String fileCert);

    /**
     * 发送im消息
     *
     * @param object   发送消息的内容
     * @param config   发送的消息配置
     * @param callback 用于通知调用方发送消息回执
     */
    public void sendImRequest(@NonNull JSONObject object, ImRequestConfig config,
                              @NonNull IHttpCallback callback) {
        String url = ImSdkConfigManager.getInstance().getImServer();
        // Checks only that an IM server address is configured. When it is empty, the callback gets
        // 50100 together with the original request object, and doImRequest is never reached.
        if (TextUtils.isEmpty(url)) {
            Logger.getLogger().e("Request url is null!!");
            callback.onFailed(50100, object);
            return;
        }

        doImRequest(object, config, callback);
    }

    protected abstract void doImRequest(JSONObject request, ImRequestConfig config,
                                        IHttpCallback callback);

    public abstract void postAsync(@NonNull RequestInfo requestInfo, IPostCallback callback);

    public abstract void postAsync(@NonNull String url, @Nullable Object content, @NonNull HttpCallback callback);

    /**
     * 开始上传IM文件
     *
     * @param fileEntry 文件实体
     * @param callback  回调
     */
    public void uploadStart(FileEntry fileEntry, IFileUploadCallback callback) {
        // An entry with no path, a missing file or a zero-length file reports 50034, and the
        // strategy is not invoked.
        if (!checkImFileAvailable(fileEntry)) {
            Logger.getLogger().e("File is not available!!");
            callback.uploadFileError(50034, fileEntry);
            return;
        }

        Logger.getLogger().d("Start upload file: " + fileEntry.getPath() + ", requestTag: " + fileEntry.getId());
        // The strategy receives this manager along with the entry and callback, so the transfer
        // runs through this instance.
        mFileSystemStrategy.startUploadFile(this, fileEntry, callback);
    }

    public abstract void uploadFile(FileEntry fileEntry, IFileUploadCallback callback);

    /**
     * 暂停上传IM文件
     *
     * @param fileEntry 文件实体
     */
    public void uploadFilePause(@NonNull FileEntry fileEntry) {
        // Any exception is only printed here. The caller gets no callback and no error result.
        try {
            String msgId = String.valueOf(fileEntry.getId());
            if (TextUtils.isEmpty(msgId)) {
                return;
            }

            // The entry id, turned into a string, is the key the subclass uses to find the running
            // upload.
            pauseFileUpload(msgId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract void pauseFileUpload(String msgId);

    /**
     * 恢复上传IM文件，其实也是暂停后重新开始
     *
     * @param fileEntry 文件实体
     * @param callback  上传回调
     */
    public void uploadFileResume(@NonNull FileEntry fileEntry, IFileUploadCallback callback) {
        try {
            String msgId = String.valueOf(fileEntry.getId());
            if (TextUtils.isEmpty(msgId)) {
                return;
            }

            // Resume goes back through the strategy, like a fresh start. Unlike uploadStart, it
            // does not re-check that the file exists or is non-empty.
            mFileSystemStrategy.resumeUploadFile(this, fileEntry, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 文件是否正在下载
     *
     * @param fileEntry 文件
     * @return true 已经在下载 false 没有下载
     */
    protected abstract boolean isRepeatedDownload(@NonNull FileEntry fileEntry);

    /**
     * 下载im文件
     *
     * @param fileEntry      下载文件参数
     * @param reDownload     是否是断点下载
     * @param fileDownLoader 回调
     */
    private void download(FileEntry fileEntry, boolean reDownload, IFileDownloadCallback fileDownLoader) {
        // Checks run in a fixed order: fid, then save path, then duplicate task, then the
        // already-complete shortcut. Only a request that passes all of them reaches the strategy.
        Logger.getLogger().d("ImSdk downloadFile start: " + fileEntry);
        if (!checkDownFileParamsAvailable(fileEntry)) {
            fileDownLoader.downloadFileError(50034, fileEntry);
            return;
        }

        String fileSavePath = fileEntry.getEncryptPath();
        if (TextUtils.isEmpty(fileSavePath)) {
            Logger.getLogger().e("ERROR: File save path is null.");
            fileDownLoader.downloadFileError(50034, fileEntry);
            return;
        }

        // 检测下载任务在下载列表中是否已经存在了，如果是则不重复操作
        if (isRepeatedDownload(fileEntry)) {
            // A duplicate returns with no callback, so the caller hears only from the task already
            // running.
            Logger.getLogger().e("Download file -> repeat: " + fileEntry);
            return;
        }

        // 文件已经存在，而且长度和远程文件的大小一致，说明文件已经下载
        if (reDownload && fileEntry.gettSize() == fileEntry.getEncryptSize()) {
            // This shortcut is reached only on resume. For example, tSize 2048 and encryptSize
            // 2048 lead to getFileInfo instead of a new transfer. With tSize 1024, the download
            // goes on through the strategy.
            Logger.getLogger().w("Download file -> already downloaded: file=" + fileEntry);
            getFileInfo(fileEntry, fileDownLoader);
            return;
        }

        mFileSystemStrategy.downloadFile(this, fileEntry, reDownload, fileDownLoader);
    }

    /**
     * 下载文件
     *
     * @param fileEntry      文件实体
     * @param fileDownLoader 进度回调
     */
    public void downloadStart(FileEntry fileEntry, IFileDownloadCallback fileDownLoader) {
        // reDownload is false here, so the size-equality shortcut is skipped. Every valid,
        // non-duplicate start request reaches the strategy.
        download(fileEntry, false, fileDownLoader);
    }

    /**
     * 下载文件
     *
     * @param fileEntry      文件实体
     * @param reDownload     是否是断点下载
     * @param fileDownLoader 进度回调
     */
    public abstract void downloadFile(FileEntry fileEntry, boolean reDownload, IFileDownloadCallback fileDownLoader);

    /**
     * 暂停下载文件
     *
     * @param fileEntry 文件实体
     */
    public abstract void downloadFilePause(FileEntry fileEntry);

    /**
     * 恢复下载文件，其实也是暂停后重新开始
     *
     * @param fileEntry 文件实体
     * @param callback  下载回调
     */
    public void downloadFileResume(FileEntry fileEntry, IFileDownloadCallback callback) {
        // reDownload is true, so an entry whose sizes already match is answered from getFileInfo
        // instead of being downloaded again.
        download(fileEntry, true, callback);
    }

    /**
     * 获取文件信息
     *
     * @param fileEntry 文件实体
     * @param callback  文件信息回调
     */
    protected abstract void getFileInfo(@NonNull FileEntry fileEntry, @NonNull IFileDownloadCallback callback);

    /**
     * 取消一个文件的请求
     *
     * @param msgId 请求的Tag
     */
    public abstract void cancelRequest(Long msgId);

    /**
     * 取消多个请求
     *
     * @param requestTags 取消的Tag集合
     */
    public void cancelRequest(List<Long> requestTags) {
        // requestTags must not be null. Each tag, including a null element, is passed as it stands
        // to the single-tag cancelRequest.
        for (Long tag : requestTags) {
            cancelRequest(tag);
        }
    }

    /**
     * 取消所有的请求
     */
    public abstract void cancelAll();

    /**
     * config must not be null. NORMAL and RECALL share the send URL, and any unmapped type yields an
     * empty string.
     */
    protected String getPostUrl(ImRequestConfig config) {
        // Any type with no case below leaves this empty string as the result.
        String url = "";
        HttpApiConstant.IMRequestType pType = config.getpType();
        // Switching on a null pType throws NullPointerException, which is why config and its type
        // must be set.
        switch (pType) {
            case PULL:
                url = ImSdkConfigManager.getInstance().getGetmsgUrl();
                break;
            case STATE:
                url = ImSdkConfigManager.getInstance().getStateUrl();
                break;
            case NORMAL:
            case RECALL:
                url = ImSdkConfigManager.getInstance().getSendmsgUrl();
                break;
            case REMIND:
                url = ImSdkConfigManager.getInstance().getRemindUrl();
                break;
            case LOGOUT:
                url = ImSdkConfigManager.getInstance().getLogoutUrl();
                break;
            case LOGIN:
                url = ImSdkConfigManager.getInstance().getLoginUrl();
                break;
            default:
                break;
        }
        return url;
    }

    /**
     * 检测下载文件的参数是否可用，仅判断fid
     *
     * @param fileEntry 文件实体
     * @return true可用 false不可用
     */
    private boolean checkDownFileParamsAvailable(FileEntry fileEntry) {
        if (fileEntry == null) {
            Logger.getLogger().e("ERROR: File entry is null.");
            return false;
        }

        // Only the fid is checked here. The save path is checked afterwards in download.
        if (TextUtils.isEmpty(fileEntry.getFid())) {
            Logger.getLogger().e("ERROR: File fid is null.");
            return false;
        }

        return true;
    }

    /**
     * 检测IM文件是否可用
     *
     * @param fileEntry 文件实体
     * @return true可用 false不可用
     */
    private boolean checkImFileAvailable(FileEntry fileEntry) {
        // A null entry and an empty encrypted path are both rejected before any File is built.
        if (fileEntry == null || TextUtils.isEmpty(fileEntry.getEncryptPath())) {
            Logger.getLogger().e("File params error!");
            return false;
        }

        File file = new File(fileEntry.getEncryptPath());
        if (!file.exists()) {
            Logger.getLogger().e("File not exist!");
            return false;
        } else if (file.length() == 0) {
            Logger.getLogger().e("Upload file -> file length is 0: file=" + fileEntry);
            return false;
        }

        return true;
    }

    /**
     * Callback for the postAsync overload that takes a URL and content. onFailed carries no code
     * or detail, unlike the IHttpCallback failure path.
     */
    public interface HttpCallback {

        void onSuccess(@NonNull String result);

        void onFailed();

    }

}
