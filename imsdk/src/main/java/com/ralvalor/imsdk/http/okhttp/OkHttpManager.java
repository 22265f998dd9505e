/*
 * Runs the SDK's HTTP traffic through two OkHttp clients held by a singleton: one for IM and
 * receipt requests, one for file transfers, each built from its own keystore. Each request method
 * builds a per-call copy of a base client with extra interceptors, tags the request, and reports
 * through a callback on OkHttp's worker threads. Until initClient or initTwoClient has built the
 * IM client, callers of getClient wait on this object's monitor. Uploads and downloads end with a
 * CRC32 check against the server, falling back to MD5 for downloads, and a failed download check
 * triggers at most one fresh download.
 */
package com.ralvalor.imsdk.http.okhttp;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvalor.imsdk.constant.ImSdkFileConstant;
import com.ralvalor.imsdk.constant.internal.HttpApiConstant;
import com.ralvalor.imsdk.db.ImSdkDbUtils;
import com.ralvalor.imsdk.db.helper.OptHelper;
import com.ralvalor.imsdk.http.RequestInfo;
import com.ralvalor.imsdk.http.SecurityHttps;
import com.ralvalor.imsdk.http.callback.IHttpCallback;
import com.ralvalor.imsdk.http.callback.IPostCallback;
import com.ralvalor.imsdk.http.config.ImRequestConfig;
import com.ralvalor.imsdk.http.file.FileEntry;
import com.ralvalor.imsdk.http.file.callback.IFileDownloadCallback;
import com.ralvalor.imsdk.http.file.callback.IFileUploadCallback;
import com.ralvalor.imsdk.http.okhttp.constant.OkHttpConstants;
import com.ralvalor.imsdk.http.okhttp.interceptor.FileChunkInterceptor;
import com.ralvalor.imsdk.http.okhttp.interceptor.FileIdInterceptor;
import com.ralvalor.imsdk.http.okhttp.interceptor.LoggingInterceptor;
import com.ralvalor.imsdk.http.okhttp.interceptor.NetworkStateInterceptor;
import com.ralvalor.imsdk.http.okhttp.interceptor.ProgressInterceptor;
import com.ralvalor.imsdk.http.okhttp.interceptor.RetryInterceptor;
import com.ralvalor.imsdk.http.okhttp.interceptor.SignInterceptor;
import com.ralvalor.imsdk.http.okhttp.interceptor.TicketInterceptor;
import com.ralvalor.imsdk.logger.Logger;
import com.ralvalor.imsdk.manager.HttpManager;
import com.ralvalor.imsdk.manager.ImSdkConfigManager;
import com.ralvalor.imsdk.util.CRC32Util;
import com.ralvalor.imsdk.util.FileUtils;
import com.ralvalor.imsdk.util.JsonUtils;
import com.ralvalor.imsdk.util.ToolUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.json.JSONException;
import org.json.JSONObject;

public class OkHttpManager extends HttpManager {
    /**
     * Created eagerly when the class loads; the clients inside it are built later by the init
     * methods.
     */
    private static final OkHttpManager ourInstance = new OkHttpManager();

    /**
     * Upper bound on the file-name header length; longer names keep their last 128 characters so
     * the suffix survives.
     */
    private static final int MAX_FILE_NAME_LENGTH = 128;

    /**
     * IM client; null until an init method runs, and null again after cancelAll. Reads and writes
     * go through synchronized methods because getClient waits on this same monitor.
     */
    private OkHttpClient mClient;
    /**
     * File-transfer client, built only by initTwoClient; while it is null, file calls fall back to
     * the IM client.
     */
    private OkHttpClient fileClient;

    public static OkHttpManager getInstance() {
        return ourInstance;
    }

    private OkHttpManager() {
    }

    /**
     * Picks the file client for file calls when it exists, otherwise the IM client, which may
     * block in getClient until one is built.
     */
    private synchronized OkHttpClient getCurrentClient(boolean isFile) {
        if (isFile) {
            if (fileClient == null) {
                return getClient();
            } else {
                return fileClient;
            }
        } else {
            return getClient();
        }
    }

    /**
     * Waits once on this object's monitor while the IM client is null, releasing the lock so an
     * init method can build it and call notifyAll. An interrupt, or a wake-up with the client
     * still null, returns null, which the request methods treat as not initialised.
     */
    private synchronized OkHttpClient getClient() {
        if (null == mClient) {
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return mClient;
    }

    private synchronized OkHttpClient getFileClient() {
        return fileClient;
    }

    /**
     * Clearing both clients makes the next init call build fresh ones, since each init method
     * builds a client only while its field is null.
     */
    private synchronized void resetClient() {
        mClient = null;
        fileClient = null;
    }

    /**
     * Builds the IM client once from the keystore resource and password, with 30-second timeouts,
     * standard hostname checks, logging, and a network interceptor that forwards state codes to
     * mCallback, then wakes threads waiting in getClient.
     */
    @Override
    protected synchronized void initClient(Context context,
                                           int keyStoreId,
                                           String kspasswd) {
        if (null == mClient) {
            // The SSL parameters come from a raw-resource keystore; a null password falls back to
            // the default in SecurityHttps.
            SecurityHttps.SSLParams sslParams = SecurityHttps.getSSLParams(context,
                    keyStoreId,
                    kspasswd);
            mClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                        }
                    })
                    .sslSocketFactory(sslParams.sSLSocketFactory)
                    .addInterceptor(new LoggingInterceptor())
                    .addNetworkInterceptor(new NetworkStateInterceptor(new NetworkStateInterceptor.Callback() {
                        @Override
                        public void onState(int stateCode) {
                            if (null != mCallback) {
                                mCallback.NetChanged(stateCode);
                            }
                        }
                    }))
                    .build();
            // Wakes the threads blocked in getClient, which then return the new client.
            notifyAll();
        }
    }

    /**
     * Builds the file client and then the IM client, each from its own keystore and only if its
     * field is null, so calling this after initClient keeps the existing IM client and adds only
     * the file client.
     */
    @Override
    protected synchronized void initTwoClient(Context context,
                                              int imKstoreId,
                                              String imKsPwd,
                                              int fileKstoreId,
                                              String fileKsPwd) {
        if (null == fileClient) {
            SecurityHttps.SSLParams fileParams = SecurityHttps.getSSLParams(context,
                    fileKstoreId,
                    fileKsPwd);
            fileClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                        }
                    })
                    .sslSocketFactory(fileParams.sSLSocketFactory)
                    .addInterceptor(new LoggingInterceptor())
                    .addNetworkInterceptor(new NetworkStateInterceptor(new NetworkStateInterceptor.Callback() {
                        @Override
                        public void onState(int stateCode) {
                            if (null != mCallback) {
                                mCallback.NetChanged(stateCode);
                            }
                        }
                    }))
                    .build();
            // This wake-up happens while the lock is still held, so waiters resume only after the
            // IM client below has also been built.
            notifyAll();
        }

        if (null == mClient) {
            SecurityHttps.SSLParams sslParams = SecurityHttps.getSSLParams(context,
                    imKstoreId,
                    imKsPwd);
            mClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                        }
                    })
                    .sslSocketFactory(sslParams.sSLSocketFactory)
                    .addInterceptor(new LoggingInterceptor())
                    .addNetworkInterceptor(new NetworkStateInterceptor(new NetworkStateInterceptor.Callback() {
                        @Override
                        public void onState(int stateCode) {
                            if (null != mCallback) {
                                mCallback.NetChanged(stateCode);
                            }
                        }
                    }))
                    .build();
            notifyAll();
        }
    }

    /**
     * @param json     请求参数
     * @param cfg      IM 请求配置
     * @param callback 回调
     */
    @Override
    protected void doImRequest(final JSONObject json, ImRequestConfig cfg, final IHttpCallback callback) {
        // Sends one IM request: the JSON body goes by PUT for the STATE request type and by POST
        // otherwise, tagged with the config's message ID. With no client this only logs and
        // returns, so the callback never fires.
        if (getCurrentClient(false) == null) {
            Logger.getLogger().e("OkHttp NOT INIT");
            return;
        }

        // An empty or unparsable URL fails at once with code 50100, and nothing is sent.
        String url = getPostUrl(cfg);
        if (TextUtils.isEmpty(url)) {
            Logger.getLogger().e("Invalid http url");
            callback.onFailed(50100, json);
            return;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            Logger.getLogger().e("Invalid http url");
            callback.onFailed(50100, json);
            return;
        }
        // Chosen once and captured, so a retry rebuilt by RetryInterceptor uses the same method as
        // the first attempt.
        final String method = (HttpApiConstant.IMRequestType.STATE.equals(cfg.getpType())) ? OkHttpConstants.METHOD_PUT : OkHttpConstants.METHOD_POST;
        // The per-call copy shares the base client's connection pool and dispatcher, so the added
        // ticket and retry interceptors apply to this request only, and cancel still finds it.
        OkHttpClient httpClient = getCurrentClient(false).newBuilder()
                // 添加 Ticket 拦截器
                .addInterceptor(new TicketInterceptor())
                .addInterceptor(new RetryInterceptor(new RetryInterceptor.Callback() {
                    @NonNull
                    @Override
                    public Request createRequest(Request request) {
                        // The retry gets a fresh body built from json, so it carries the same
                        // payload even though the first body was already sent.
                        return request.newBuilder().method(method, RequestBody.create(
                                OkHttpConstants.MEDIA_TYPE_JSON,
                                json.toString())
                        ).build();
                    }
                }))
                .build();

        Request request = new Request.Builder()
                .url(httpUrl)
                .method(method, RequestBody.create(OkHttpConstants.MEDIA_TYPE_JSON, json.toString()))
                .tag(cfg.getMsgId())
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onFailed(50102, json);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    // The body is read as a string before the status check, so the text of an
                    // error response reaches onFailed; a success body that is not JSON goes to the
                    // catch and becomes 50102.
                    String result = response.body().string();
                    if (response.isSuccessful()) {
                        callback.onSuccess(new JSONObject(result));
                    } else {
                        callback.onFailed(response.code(), json, result);
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    Logger.getLogger().e("Request im json exception object : " + json + ", e : " + e);
                    callback.onFailed(50102, json);
                }
            }
        });
    }

    /**
     * @param requestInfo 请求信息
     * @param callback    回调
     */
    @Override
    public void postAsync(@NonNull final RequestInfo requestInfo, final IPostCallback callback) {
        // 检测OkHttpClient是否初始化
        if (getCurrentClient(false) == null) {
            Logger.getLogger().e("OkHttp NOT INIT");
            return;
        }

        // Posts a receipt request's JSON with only the ticket interceptor and no retry, tagged
        // with its long tag. Outcomes go to IPostCallback with the same RequestInfo: 50100 for a
        // bad URL, 40000 for a transport failure, and the HTTP code otherwise.
        String url = requestInfo.getUrl();
        if (TextUtils.isEmpty(url)) {
            Logger.getLogger().e("Invalid http url");
            callback.onFailed(50100, requestInfo);
            return;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            Logger.getLogger().e("Invalid http url");
            callback.onFailed(50100, requestInfo);
            return;
        }

        OkHttpClient httpClient = getCurrentClient(false).newBuilder()
                // 添加 Ticket 拦截器
                .addInterceptor(new TicketInterceptor())
                .build();

        Request request = new Request.Builder()
                .url(httpUrl)
                .post(RequestBody.create(OkHttpConstants.MEDIA_TYPE_JSON, requestInfo.getJson()))
                .tag(requestInfo.getTag())
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onFailed(40000, requestInfo);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    callback.onSuccess(response.body().string(), requestInfo);
                } else {
                    // Closing releases the connection on the error path; the success path frees it
                    // by reading the body with string().
                    response.close();
                    callback.onFailed(response.code(), requestInfo);
                }
            }
        });
    }

    /**
     * Posts content serialised with the shared Gson instance, using a copy of the IM client cut to
     * 3-second timeouts. It reports success with the body text, and a bare onFailed for a bad URL,
     * a transport error or a non-2xx status.
     */
    @Override
    public void postAsync(@NonNull String url, @Nullable Object content, @NonNull final HttpCallback callback) {
        // 检测OkHttpClient是否初始化
        if (getCurrentClient(false) == null) {
            Logger.getLogger().e("OkHttp NOT INIT");
            return;
        }

        if (TextUtils.isEmpty(url)) {
            Logger.getLogger().e("Invalid http url");
            callback.onFailed();
            return;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            Logger.getLogger().e("Invalid http url");
            callback.onFailed();
            return;
        }

        // These short timeouts override the 30-second base values for this call only.
        OkHttpClient httpClient = getCurrentClient(false).newBuilder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .writeTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                // 添加 Ticket 拦截器
                .addInterceptor(new TicketInterceptor())
                .build();

        Request request = new Request.Builder()
                .url(httpUrl)
                .post(RequestBody.create(OkHttpConstants.MEDIA_TYPE_JSON, JsonUtils.getGson().toJson(content)))
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onFailed();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    callback.onSuccess(response.body().string());
                } else {
                    response.close();
                    callback.onFailed();
                }
            }
        });
    }

    /**
     * Uploads the encrypted file to the upload URL from ImSdkConfigManager. The request carries
     * name and size headers and the entry id as its string tag. The interceptors sign the URL,
     * hand the file to a chunk interceptor with a progress listener, capture the server's file ID,
     * and rebuild signed chunk requests on retry. A 2xx response leads to getFileInfo for the
     * CRC32 check; anything else reports 50035.
     */
    @Override
    public void uploadFile(final FileEntry f, final IFileUploadCallback uploadCallback) {
        // 检测OkHttpClient是否初始化
        if (getCurrentClient(true) == null) {
            Logger.getLogger().e("OkHttp NOT INIT");
            return;
        }

        String url = ImSdkConfigManager.getInstance().getFastDfsUpload();
        if (TextUtils.isEmpty(url)) {
            Logger.getLogger().e("Invalid http url");
            uploadCallback.uploadFileError(50100, f);
            return;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            Logger.getLogger().e("Invalid http url");
            uploadCallback.uploadFileError(50100, f);
            return;
        }

        // Kept in a final local so the retry callback can re-sign the URL with the same signer.
        final SignInterceptor signInterceptor = new SignInterceptor("4", f.getFid());
        File file = new File(f.getEncryptPath());
        final FileChunkInterceptor chunkInterceptor = new FileChunkInterceptor(file, new ProgressListener() {
            @Override
            public void update(long transfered, int percent, boolean done) {
                // Progress writes the transferred byte count into the shared entry before
                // notifying, so the callback sees the current tSize.
                f.settSize(transfered);
                uploadCallback.uploadFileProgressUpdate(percent, f);
            }
        });

        OkHttpClient httpClient = getCurrentClient(true).newBuilder()
                .writeTimeout(5, TimeUnit.MINUTES)
                .addInterceptor(signInterceptor)
                .addInterceptor(chunkInterceptor)
                .addInterceptor(new FileIdInterceptor(new FileIdInterceptor.Callback() {
                    @Override
                    public void onFileIdObtained(String fileId) {
                        // The server-issued ID is stored on the entry before uploadFileStart, so
                        // the later info and delete calls can build their URLs from it.
                        f.setFid(fileId);
                        uploadCallback.uploadFileStart(f);
                    }
                }))
                .addInterceptor(new RetryInterceptor(new RetryInterceptor.Callback() {
                    @NonNull
                    @Override
                    public Request createRequest(Request request) {
                        return request.newBuilder()
                                .url(signInterceptor.createSignUrl(request.url()))
                                .post(chunkInterceptor.createRequestBody())
                                .build();
                    }
                }))
                .build();

        // The tag is the entry id as a string, which is the form cancel matches against.
        Request request = new Request.Builder()
                .url(httpUrl)
                .header(OkHttpConstants.HEADER_NAME_FILE_NAME, getValidFileName(f))
                .header(OkHttpConstants.HEADER_NAME_FILE_SIZE, String.valueOf(f.getEncryptSize()))
                .tag(String.valueOf(f.getId()))
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                uploadCallback.uploadFileError(50035, f);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // The body is not needed, so the response is closed before branching; only the
                // status decides the next step.
                response.close();
                if (response.isSuccessful()) {
                    getFileInfo(f, uploadCallback);
                } else {
                    uploadCallback.uploadFileError(50035, f);
                }
            }
        });
    }

    /**
     * Asks the info URL for the uploaded file's CRC32 and compares it with the CRC32 of the local
     * encrypted file. A match finishes the upload; a mismatch reports 50035 and deletes the server
     * copy. If the info request fails or returns non-2xx, the upload is finished without the
     * check.
     */
    private void getFileInfo(final FileEntry f, final IFileUploadCallback callback) {
        // 检测OkHttpClient是否初始化
        if (getCurrentClient(true) == null) {
            Logger.getLogger().e("OkHttp NOT INIT");
            return;
        }

        String url = ImSdkConfigManager.getInstance().getFastDfsInfo(f.getFid());
        if (TextUtils.isEmpty(url)) {
            Logger.getLogger().e("Invalid http url");
            callback.uploadFileError(50100, f);
            return;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            Logger.getLogger().e("Invalid http url");
            callback.uploadFileError(50100, f);
            return;
        }

        OkHttpClient httpClient = getCurrentClient(true).newBuilder()
                .addInterceptor(new SignInterceptor("5", f.getFid()))
                .build();

        Request request = new Request.Builder()
                .url(httpUrl)
                .tag(String.valueOf(f.getId()))
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // 获取服务端文件CRC32码失败，不验证结果
                callback.uploadFileFinish(f);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    // 获取本地文件CRC32码
                    String crc32Local = Long.toHexString(CRC32Util.getFileCRC32(f.getEncryptPath()));
                    // 获取服务端返回CRC32码
                    String crc32Server = JsonUtils.getString(response.body().string(), OkHttpConstants.JSON_NAME_CRC32);
                    // This is an exact string comparison: a local CRC32 of 0x0A1B2C3D becomes
                    // "a1b2c3d", so the server must send the same lowercase form without the
                    // leading zero.
                    if (crc32Local.equals(crc32Server)) {
                        callback.uploadFileFinish(f);
                    } else {
                        // 本次上传文件错误
                        callback.uploadFileError(50035, f);
                        // 删除存储服务器上的文件
                        deleteFile(f);
                    }
                } else {
                    // 获取服务端文件CRC32码失败，不验证结果
                    callback.uploadFileFinish(f);
                    Logger.getLogger().d("Get file info failed: url=" + response.request().url()
                            + ", code=" + response.code() + ", message=" + response.body().string());
                }
            }
        });
    }

    /**
     * Best-effort removal of a server copy that failed the check: bad URLs and failures are only
     * logged, and no callback is told.
     */
    private void deleteFile(FileEntry f) {
        // 检测OkHttpClient是否初始化
        if (getCurrentClient(true) == null) {
            Logger.getLogger().e("OkHttp NOT INIT");
            return;
        }

        String url = ImSdkConfigManager.getInstance().getFastDfsDelete(f.getFid());
        if (TextUtils.isEmpty(url)) {
            Logger.getLogger().e("Invalid http url");
            return;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            Logger.getLogger().e("Invalid http url");
            return;
        }

        OkHttpClient httpClient = getCurrentClient(true).newBuilder()
                .addInterceptor(new SignInterceptor("9", f.getFid()))
                .build();

        Request request = new Request.Builder()
                .url(httpUrl)
                .tag(String.valueOf(f.getId()))
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Logger.getLogger().w("Delete file failed: fileId=" + f.getFid() + ", error=" + e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                Logger.getLogger().i("Delete file result: fileId=" + f.getFid()
                        + ", code=" + response.code() + ", message=" + response.body().string());
            }
        });
    }

    /**
     * Cancels every queued or running call on either client whose tag equals fileId.
     */
    @Override
    protected void pauseFileUpload(String fileId) {
        cancel(fileId);
    }

    /**
     * Reports whether a download of the same file is already queued or running on the file client,
     * matching both the entry id tag and the full download URL; the URL check keeps the info
     * request, which shares the tag, from counting.
     */
    @Override
    protected boolean isRepeatedDownload(@NonNull FileEntry it) {
        final String fileId = String.valueOf(it.getId());
        final String url = ImSdkConfigManager.getInstance().getFastDfsDownload() + it.getFid();
        Dispatcher dispatcher = getCurrentClient(true).dispatcher();
        for (Call call : dispatcher.queuedCalls()) {
            if (fileId.equals(call.request().tag()) && url.equals(call.request().url().toString())) {
                return true;
            }
        }
        for (Call call : dispatcher.runningCalls()) {
            if (fileId.equals(call.request().tag()) && url.equals(call.request().url().toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads the file from the download base URL plus fid into encryptPath. With range support
     * it resumes from the entry's tSize; without it, any partial file is deleted and the start
     * offset is zero. The Range header is always sent with that offset, and the progress
     * interceptor gets the same offset. A 2xx body is saved through FileUtils.save and then
     * checked by getFileInfo, and any failure while saving goes to handleFileDownloadException.
     */
    @Override
    public void downloadFile(final FileEntry f, boolean isSupportRange, final IFileDownloadCallback callback) {
        // 检测OkHttpClient是否初始化
        if (getCurrentClient(true) == null) {
            Logger.getLogger().e("OkHttp NOT INIT");
            return;
        }

        // Both parts are joined as is, so the empty check below fails only when both are empty.
        String url = ImSdkConfigManager.getInstance().getFastDfsDownload() + f.getFid();
        if (TextUtils.isEmpty(url)) {
            Logger.getLogger().e("Invalid http url");
            callback.downloadFileError(50100, f);
            return;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            Logger.getLogger().e("Invalid http url");
            callback.downloadFileError(50100, f);
            return;
        }

        final File file = new File(f.getEncryptPath());
        final long tSize;
        // For example, with range support and tSize 4096, the Range header is formatted with 4096
        // and save gets 4096 as its offset; without range support both get 0, and the old file is
        // removed first.
        if (isSupportRange) {
            tSize = f.gettSize();
        } else {
            tSize = 0L;
            if (file.exists()) {
                FileUtils.deleteFile(f.getEncryptPath());
            }
        }
        final SignInterceptor signInterceptor = new SignInterceptor("6", f.getFid());

        OkHttpClient httpClient = getCurrentClient(true).newBuilder()
                .addInterceptor(signInterceptor)
                .addInterceptor(new RetryInterceptor(new RetryInterceptor.Callback() {
                    @NonNull
                    @Override
                    public Request createRequest(Request request) {
                        return request.newBuilder()
                                .url(signInterceptor.createSignUrl(request.url()))
                                .build();
                    }
                }))
                .addNetworkInterceptor(new ProgressInterceptor(tSize, new ProgressListener() {
                    @Override
                    public void update(long transfered, int percent, boolean done) {
                        f.settSize(transfered);
                        callback.downloadFileProgressUpdate(percent, f);
                    }
                }))
                .build();

        String rangeValue = String.format(Locale.US, OkHttpConstants.HEADER_VALUE_RANGE, tSize);
        Request request = new Request.Builder()
                .url(httpUrl)
                .header(OkHttpConstants.HEADER_NAME_RANGE, rangeValue)
                .tag(String.valueOf(f.getId()))
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Cancelling through downloadFilePause or cancelRequest arrives here as a failure,
                // so the canceled flag turns it into a pause instead of error 50036.
                if (call.isCanceled()) {
                    callback.downloadFilePause(f);
                } else {
                    callback.downloadFileError(50036, f);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    try {
                        // The integrity check starts only after the file has been saved.
                        FileUtils.save(body.byteStream(), body.contentLength(), file, tSize);
                        getFileInfo(f, callback);
                    } catch (IOException e) {
                        e.printStackTrace();
                        handleFileDownloadException(e, f, callback);
                    }
                } else {
                    response.close();
                    callback.downloadFileError(50036, f);
                }
            }
        });
    }

    /**
     * Pauses by cancelling calls tagged with the entry id; the download's onFailure then reports
     * downloadFilePause.
     */
    @Override
    public void downloadFilePause(FileEntry f) {
        cancel(String.valueOf(f.getId()));
    }

    /**
     * Verifies a finished download: a CRC32 match reports finish, and a mismatch tries one fresh
     * download. When the info call fails or returns non-2xx, the local file is checked against the
     * entry's MD5 instead; a cancelled info call becomes a pause.
     */
    @Override
    protected void getFileInfo(@NonNull FileEntry f, @NonNull final IFileDownloadCallback callback) {
        // 检测OkHttpClient是否初始化
        if (getCurrentClient(true) == null) {
            Logger.getLogger().e("OkHttp NOT INIT");
            return;
        }

        String url = ImSdkConfigManager.getInstance().getFastDfsInfo(f.getFid());
        if (TextUtils.isEmpty(url)) {
            Logger.getLogger().e("Invalid http url");
            callback.downloadFileError(50100, f);
            return;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            Logger.getLogger().e("Invalid http url");
            callback.downloadFileError(50100, f);
            return;
        }

        OkHttpClient httpClient = getCurrentClient(true).newBuilder()
                .addInterceptor(new SignInterceptor("5", f.getFid()))
                .build();

        Request request = new Request.Builder()
                .url(httpUrl)
                .tag(String.valueOf(f.getId()))
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (call.isCanceled()) {
                    Logger.getLogger().w("Download file -> get file info canceled: file=" + f + ", exception=" + e);
                    callback.downloadFilePause(f);
                } else {
                    Logger.getLogger().w("Download file -> get file info failed: file=" + f + ", exception=" + e);
                    // 获取服务端文件CRC32码失败，检查MD5值
                    checkFileByMD5(f, callback);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    // 获取本地文件CRC32码
                    String crc32Local = Long.toHexString(CRC32Util.getFileCRC32(f.getEncryptPath()));
                    // 获取服务端返回CRC32码
                    String crc32Server = JsonUtils.getString(response.body().string(), OkHttpConstants.JSON_NAME_CRC32);
                    if (crc32Local.equals(crc32Server)) {
                        callback.downloadFileFinish(f);
                    } else {
                        Logger.getLogger().w("Download file -> crc32 check failed: file=" + f
                                + ", localCrc32=" + crc32Local + ", serverCrc32=" + crc32Server);
                        // 本次下载文件错误，尝试重新下载一次
                        downloadFileAgain(f, callback);
                    }
                } else {
                    Logger.getLogger().w("Download file -> get file info failed: file=" + f
                            + ", code=" + response.code() + ", message=" + response.body().string());
                    // 获取服务端文件CRC32码失败，检查MD5值
                    checkFileByMD5(f, callback);
                }
            }
        });
    }

    /**
     * Matches the tag in its string form, the form file requests use for the entry id; for
     * example, tag 42 cancels requests tagged "42".
     */
    @Override
    public void cancelRequest(Long tag) {
        cancel(String.valueOf(tag));
    }

    /**
     * Cancels every call on both clients and then clears them, so later requests block in
     * getClient until an init method builds a new IM client.
     */
    @Override
    public void cancelAll() {
        getClient().dispatcher().cancelAll();
        if (null != getFileClient()) {
            getFileClient().dispatcher().cancelAll();
        }
        resetClient();
    }

    /**
     * Scans queued and running calls on the IM client and, if present, the file client, cancelling
     * each whose tag equals the given string; calls tagged with other types never match.
     */
    private void cancel(String tag) {
        Dispatcher dispatcher = getClient().dispatcher();
        for (Call call : dispatcher.queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : dispatcher.runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }

        if (null != getFileClient()) {
            dispatcher = getFileClient().dispatcher();
            for (Call call : dispatcher.queuedCalls()) {
                if (tag.equals(call.request().tag())) {
                    call.cancel();
                }
            }
            for (Call call : dispatcher.runningCalls()) {
                if (tag.equals(call.request().tag())) {
                    call.cancel();
                }
            }
        }
    }

    /**
     * 获取可在URL中使用的文件名
     *
     * @param f 文件信息
     */
    @NonNull
    private String getValidFileName(@NonNull FileEntry f) {
        // Builds the file-name header from the last segment of encryptPath. A name with no suffix
        // gets one from createFileSuffix, names over 128 characters keep their tail, and the
        // result is URL-encoded as UTF-8. For example, a 130-character name loses its first 2
        // characters and keeps its suffix.
        String fileName = new File(f.getEncryptPath()).getName();
        String suffix = FileUtils.getSuffix(fileName);
        if (TextUtils.isEmpty(suffix)) {
            fileName = fileName + createFileSuffix(f);
        }

        if (fileName.length() > MAX_FILE_NAME_LENGTH) {
            fileName = fileName.substring(fileName.length() - MAX_FILE_NAME_LENGTH);
        }

        // 对文件名进行编码
        try {
            // Encoding happens after the trim, so the encoded header can be longer than 128
            // characters, since each non-ASCII character turns into several percent escapes.
            fileName = URLEncoder.encode(fileName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return fileName;
    }

    /**
     * 创建文件后缀，用于后台存储时获取文件类型
     *
     * @param f 文件信息
     */
    @NonNull
    private String createFileSuffix(@NonNull FileEntry f) {
        // Picks a suffix in this order: from the message type and file type, then from the entry's
        // own suffix, then from the type FileUtils detects in the file, and finally .dat. It never
        // returns an empty string. The message types are the raw numbers 1, 2, 3, 5 and 6 as
        // stored on the entry.
        if (f.getMsgType() == 1) {
            return ".amr";
        }

        // A message-type-2 entry whose file type is neither IS_SHOW nor IS_RAW falls through to
        // the later checks.
        if (f.getMsgType() == 2) {
            if (f.getType() == ImSdkFileConstant.FileType.IS_SHOW) {
                return ".jpg";
            } else if (f.getType() == ImSdkFileConstant.FileType.IS_RAW) {
                return ".mp4";
            }
        }

        if (f.getMsgType() == 3
                && (f.getType() == ImSdkFileConstant.FileType.IS_SHOW
                || f.getType() == ImSdkFileConstant.FileType.IS_HD)) {
            return ".jpg";
        }

        if (f.getMsgType() == 5
                && f.getType() == ImSdkFileConstant.FileType.IS_SHOW) {
            return ".jpg";
        }

        if (f.getMsgType() == 6
                && f.getType() == ImSdkFileConstant.FileType.IS_SHOW) {
            return ".jpg";
        }

        if (!TextUtils.isEmpty(f.getSuffix())) {
            return "." + f.getSuffix();
        }

        String fileType = FileUtils.getFileType(f.getEncryptPath());
        if (!TextUtils.isEmpty(fileType)) {
            return "." + fileType;
        }

        return ".dat";
    }

    /**
     * Sorts a failure while saving. A socket timeout, or either of the two known timeout and abort
     * messages, resumes the download from the current tSize and reports a network-change code. A
     * missing file reports 50039, and anything else is treated as a pause.
     */
    private void handleFileDownloadException(@NonNull IOException e,
                                             @NonNull FileEntry f,
                                             @NonNull IFileDownloadCallback callback) {
        Logger.getLogger().w("Download file -> exception: file=" + f + ", exception=" + e);
        if (e instanceof SocketTimeoutException) {
            // The retry starts before downloadNetChanged is called, so the callback is told after
            // the new request has already begun.
            retryFileDownload(f, callback);
            callback.downloadNetChanged(40007, f);
        } else if (OkHttpConstants.EXCEPTION_MESSAGE_ETIMEDOUT.equals(e.getMessage())) {
            retryFileDownload(f, callback);
            callback.downloadNetChanged(40004, f);
        } else if (OkHttpConstants.EXCEPTION_MESSAGE_CONNECTION_ABORT.equals(e.getMessage())) {
            retryFileDownload(f, callback);
            callback.downloadNetChanged(40004, f);
        } else if (e instanceof FileNotFoundException) {
            callback.downloadFileError(50039, f);
        } else {
            callback.downloadFilePause(f);
        }
    }

    /**
     * Stores the entry's type, transferred size and state through an update before resuming, then
     * restarts with range support so the download continues from tSize.
     */
    private void retryFileDownload(@NonNull FileEntry f, @NonNull IFileDownloadCallback callback) {
        ImSdkDbUtils.update(OptHelper.getIns().getFTUpdate(f.getType(), f.gettSize(), f.getState(), f.getId()));
        downloadFile(f, true, callback);
    }

    /**
     * Fallback used when the server CRC32 is unavailable: a matching MD5 finishes the download,
     * and otherwise one fresh download is tried.
     */
    private void checkFileByMD5(@NonNull FileEntry f, @NonNull IFileDownloadCallback callback) {
        if (ToolUtils.fileCorrect(f.getEncryptPath(), f.getMd5())) {
            callback.downloadFileFinish(f);
        } else {
            Logger.getLogger().w("Download file -> MD5 check failed: file=" + f);
            // 本次下载文件错误，尝试重新下载一次
            downloadFileAgain(f, callback);
        }
    }

    /**
     * Allows exactly one corrective download per entry. The first failure sets count to 1 and
     * restarts without range support, which deletes the partial file. A second failure, with
     * isFinish now true, reports 50036.
     */
    private void downloadFileAgain(@NonNull FileEntry f, @NonNull IFileDownloadCallback callback) {
        if (f.isFinish()) {
            Logger.getLogger().e("Download file -> download again failed: file=" + f);
            callback.downloadFileError(50036, f);
        } else {
            Logger.getLogger().w("Download file -> download again: file=" + f);
            f.setCount(1);
            downloadFile(f, false, callback);
        }
    }
}
