/*
 * Abstract base for the SDK's HTTP layer. Subclasses supply the actual client, IM requests, posts,
 * uploads, downloads, pausing and cancelling. The concrete methods here check the input first: the
 * server URL, the file entry and the local file. When a check fails, they report an error code
 * through the caller's callback and never reach the subclass. `init` must run first, because it
 * creates the file-system strategy and passes the keystore id and password from
 * `ImSdkConfigManager` to `initClient`. Upload start and resume, and both download paths, hand
 * this manager to that strategy instead of calling the subclass directly.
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
import com.ralvalor.imsdk.http.strategy.FileSystemStrategy;
import com.ralvalor.imsdk.http.strategy.FileSystemStrategyFactory;
import com.ralvalor.imsdk.logger.Logger;
import com.ralvalor.imsdk.manager.callback.NetCallback;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public abstract class HttpManager {

    /**
     * Assigned only in init, so calling uploadStart, uploadFileResume or either download entry
     * point before init dereferences null.
     */
    private FileSystemStrategy mFileSystemStrategy;
    /**
     * Not read anywhere in this class; it is stored in init for subclasses and may stay null.
     */
    @Nullable
    protected NetCallback mCallback;

    /**
     * 初始化网络请求Manager
     *
     * @param context  上下文
     * @param callback 监听，可为null
     */
    public void init(@NonNull Context context, @Nullable NetCallback callback) {
        // The strategy is created before initClient runs, so it already exists if a subclass's
        // initClient touches it.
        mFileSystemStrategy = FileSystemStrategyFactory.createFileSystemStrategy();
        mCallback = callback;
        // Keystore id and password come from the config singleton on every init call, so changes
        // there take effect only on the next init.
        int keyStoreId = ImSdkConfigManager.getInstance()
                .getKeyStore();
        String keyStorePassword = ImSdkConfigManager.getInstance()
                .getCert();
        initClient(context, keyStoreId, keyStorePassword);
    }

    /**
     * 初始化网络请求client
     *
     * @param context          上下文
     * @param keyStoreId       证书id
     * @param keyStorePassword 证书密码
     */
    protected abstract void initClient(Context context, int keyStoreId, String keyStorePassword);


    /**
     * 发送IM请求（以初始化）
     *
     * @param content  请求内容
     * @param config   请求配置
     * @param callback 监听，不为null
     */
    public void sendImRequest(@NonNull JSONObject content, ImRequestConfig config, @NonNull IHttpCallback callback) {
        String baseUrl = ImSdkConfigManager.getInstance().getImServer();
        // TextUtils.isEmpty is true for both null and "". The server URL is only checked here and
        // is not passed on to doImRequest.
        if (TextUtils.isEmpty(baseUrl)) {
            Logger.getLogger().e("Request url is null!!");
            // On failure the original request content goes back with code 50100, and doImRequest
            // is skipped.
            callback.onFailed(50100, content);
            return;
        }
        //抽象方法
        doImRequest(content, config, callback);
    }

    /**
     * 实际发送IM请求
     *
     * @param object   json请求参数
     * @param config   请求配置
     * @param callback 监听，不为null
     */
    protected abstract void doImRequest(JSONObject object, ImRequestConfig config, IHttpCallback callback);


    /**
     * 异步请求
     */
    public abstract void postAsync(@NonNull RequestInfo info, IPostCallback callback);

    /**
     * 异步POST String网络请求
     *
     * @param url  URL
     * @param json JSON参数
     * @param cb   回调
     */
    public abstract void postAsync(@NonNull String url, @Nullable Object json, @NonNull HttpCallback cb);

    //----------------------------------------------- Http 文件异步 -----------------------------------
    /**
     * 上传文件起点
     *
     * @param file     文件信息
     * @param callback 监听，不为null
     */
    public void uploadStart(FileEntry file, IFileUploadCallback callback) {
        // Fails with 50034 for a null entry, an empty encrypt path, a file that does not exist, or
        // a zero-length file.
        if (!checkImFileAvailable(file)) {
            Logger.getLogger().e("File is not available!!");
            callback.uploadFileError(50034, file);
            return;
        }
        Logger.getLogger().d("Start upload file: " + file.getPath() + ", requestTag: " + file.getId());
        // The strategy receives this manager together with the file and callback, and it decides
        // how the upload proceeds.
        mFileSystemStrategy.startUploadFile(this, file, callback);
    }

    /**
     * 文件上传接口
     *
     * @param file     文件信息
     * @param callback 监听，不为null
     */
    public abstract void uploadFile(FileEntry file, IFileUploadCallback callback);

    /**
     * 暂停文件上传
     *
     * @param file 文件信息对象
     */
    public void uploadFilePause(@NonNull FileEntry file) {

        // Any exception here is caught and only printed, so the caller gets no signal that the
        // pause did not happen.
        try {
            String id = String.valueOf(file.getId());
            if (TextUtils.isEmpty(id)) {
                return;
            }

            pauseFileUpload(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract void pauseFileUpload(String messageId);

    /**
     * 估计是断点重传用的
     *
     * @param fileEntry -
     */
    public void uploadFileResume(@NonNull FileEntry fileEntry, IFileUploadCallback callback) {
        // Unlike uploadStart, this path skips the file checks, and the callback is never told when
        // the id is empty or an exception occurs.
        try {
            String id = String.valueOf(fileEntry.getId());
            if (TextUtils.isEmpty(id)) {
                return;
            }
            mFileSystemStrategy.resumeUploadFile(this, fileEntry, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract boolean isRepeatedDownload(@NonNull FileEntry file);


    /**
     * Checks run in this order: a fid must exist, then an encrypt path, then the entry must not
     * already be downloading. Only after that, for resumes, does it look at whether the file is
     * complete.
     */
    private void download(FileEntry file, boolean isSupportRange, IFileDownloadCallback callback) {
        Logger.getLogger().d("ImSdk downloadFile start: " + file);
        if (!checkDownFileParamsAvailable(file)) {
            callback.downloadFileError(50034, file);
            return;
        }

        String fileSavePath = file.getEncryptPath();
        if (TextUtils.isEmpty(fileSavePath)) {
            Logger.getLogger().e("ERROR: File save path is null.");
            callback.downloadFileError(50034, file);
            return;
        }

        //判断是否是已经添加的下载
        if (isRepeatedDownload(file)) {
            // A duplicate request returns without any callback, so the caller waits only on the
            // download already in progress.
            Logger.getLogger().e("Download file -> repeat: "+file);
            return;
        }
        //判断文件是否存在且是否完整
        if (isSupportRange) {
            // Example: a remote size of 2048 and a local encrypted size of 2048 count as finished,
            // so getFileInfo answers instead of a download. A local size of 1024 goes on to a
            // ranged download.
            long pubSize = file.gettSize();
            long locSize = file.getEncryptSize();
            if (pubSize == locSize) {
                Logger.getLogger().w("Download file -> already downloaded: file=" + file);
                getFileInfo(file, callback);
                return;
            }
        }

        //开始下载
        mFileSystemStrategy.downloadFile(this, file, isSupportRange, callback);
    }

    /**
     * 下载文件起点
     *
     * @param file     文件信息
     * @param callback 监听，不为null
     */
    public void downloadStart(FileEntry file, IFileDownloadCallback callback) {
        // A fresh start passes false, so it never compares sizes and always downloads in full.
        download(file, false, callback);
    }

    /**
     * 文件下载
     *
     * @param file     文件信息
     * @param callback 监听，不为null
     */
    public abstract void downloadFile(FileEntry file, boolean isSupportRange, IFileDownloadCallback callback);

    public abstract void downloadFilePause(FileEntry file);

    public void downloadFileResume(FileEntry file, IFileDownloadCallback callback) {
        // Resume passes true, which turns on the size check and ranged downloading.
        download(file, true, callback);
    }

    /**
     * 获取已下载文件的信息
     *
     * @param file
     * @param listener
     */
    protected abstract void getFileInfo(@NonNull FileEntry file, @NonNull IFileDownloadCallback listener);

    /**
     * 根据请求的id取消请求
     *
     * @param id 请求id
     */
    public abstract void cancelRequest(Long id);

    /**
     * 批量取消请求
     *
     * @param ids 请求id集合
     */
    public void cancelRequest(List<Long> ids) {
        // The list must not be null; each id goes to the abstract single-id cancel one at a time.
        for (Long id : ids) {
            cancelRequest(id);
        }
    }

    public abstract void cancelAll();

    /**
     * 请求类型转url
     */
    protected String getPostUrl(ImRequestConfig config) {
        // Stays empty for any request type the switch does not list; a null type makes the enum
        // switch throw.
        String url = "";
        HttpApiConstant.IMRequestType type = config.getpType();
        switch (type) {
            case LOGIN:
                url = ImSdkConfigManager.getInstance().getLoginUrl();
                break;
            case LOGOUT:
                url = ImSdkConfigManager.getInstance().getLogoutUrl();
                break;
            case NORMAL:
            // Normal and recall requests both post to the send-message URL.
            case RECALL:
                url = ImSdkConfigManager.getInstance().getSendmsgUrl();
                break;
            case PULL:
                url = ImSdkConfigManager.getInstance().getGetmsgUrl();
                break;
            case STATE:
                url = ImSdkConfigManager.getInstance().getStateUrl();
                break;
            case REMIND:
                url = ImSdkConfigManager.getInstance().getRemindUrl();
                break;
        }
        return url;
    }


    /**
     * 查询下载文件的请求中的参数
     *
     * @param file 文件实体类
     * @return true:有 false:无
     */
    private boolean checkDownFileParamsAvailable(FileEntry file) {
        if (file == null) {
            Logger.getLogger().e("ERROR: File entry is null.");
            return false;
        }

        // Only the fid is checked here; download checks the save path as a separate step.
        if (TextUtils.isEmpty(file.getFid())) {
            Logger.getLogger().e("ERROR: File fid is null.");
            return false;
        }

        return true;
    }

    /**
     * 查询上传文件的请求中的参数
     *
     * @param file 文件实体类
     * @return true:有 false:无
     */
    private boolean checkImFileAvailable(FileEntry file) {
        if (null == file || TextUtils.isEmpty(file.getEncryptPath())) {
            Logger.getLogger().e("File params error!");
            return false;
        }
        File imFile = new File(file.getEncryptPath());
        if (!imFile.exists()) {
            Logger.getLogger().e("File not exist!");
            return false;
        } else if (imFile.length() == 0) {
            Logger.getLogger().e("Upload file -> file length is 0: file=" + file);
            return false;
        }
        return true;
    }

    /**
     * Callback for the String-URL postAsync overload; onFailed carries no error code or body, so
     * callers cannot tell failures apart.
     */
    public interface HttpCallback {
        void onSuccess(@NonNull String result);

        void onFailed();
    }
}
