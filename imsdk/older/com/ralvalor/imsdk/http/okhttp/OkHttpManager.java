/*
 * Routes the SDK's HTTP traffic through one shared OkHttpClient: IM JSON requests, generic JSON
 * posts, chunked file uploads with a CRC check, and resumable ranged downloads. initClient builds
 * the client once with TLS settings and a network-state interceptor, and getClient blocks callers
 * until that happens. Each request method derives a per-call client via newBuilder, adding
 * interceptors for signing, tickets, retries and progress. Derived clients share the base client's
 * dispatcher, so cancel, cancelAll and isRepeatedDownload can find every call by its string tag.
 * An upload chains into getFileInfo, and a CRC mismatch there chains into deleteFile.
 */
package com.ralvalor.imsdk.http.okhttp;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralvalor.imsdk.constant.internal.HttpApiConstant;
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
import com.ralvalor.imsdk.http.okhttp.interceptor.TimeStampInterceptor;
import com.ralvalor.imsdk.logger.Logger;
import com.ralvalor.imsdk.manager.HttpManager;
import com.ralvalor.imsdk.manager.ImSdkConfigManager;
import com.ralvalor.imsdk.util.CRC32Util;
import com.ralvalor.imsdk.util.FileUtils;
import com.ralvalor.imsdk.util.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class OkHttpManager extends HttpManager {
    /**
     * Eager singleton; the private constructor leaves mClient null until initClient runs.
     */
    private static final OkHttpManager ourInstance = new OkHttpManager();
    // 文件名最大长度
    private static final int MAX_FILE_NAME_LENGTH = 128;
    /**
     * Guarded by this object's monitor: written only in synchronized initClient and read in
     * synchronized getClient.
     */
    private OkHttpClient mClient;

    public static OkHttpManager getInstance() {
        return ourInstance;
    }

    private OkHttpManager() {
    }

    /**
     * Blocks the calling thread until initClient has built the client; wait() releases the monitor
     * so initClient can enter, and its notifyAll wakes this thread.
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

    @Override
    protected synchronized void initClient(Context context, int keyStoreId, String password) {
        // The null check makes repeated initialisation a no-op, so the TLS parameters and
        // interceptors from the first call stay in force.
        if (null == mClient) {
            SecurityHttps.SSLParams sslParams = SecurityHttps.getSSLParams(context, keyStoreId, password);
            mClient = new OkHttpClient.Builder()
                    //设置连接超时时间
                    .connectTimeout(30, TimeUnit.SECONDS)
                    //设置写入超时时间
                    .writeTimeout(30, TimeUnit.SECONDS)
                    //设置读取数据超时时间
                    .readTimeout(30, TimeUnit.SECONDS)
                    //为客户端设置SSL socket 工厂
                    .sslSocketFactory(sslParams.sSLSocketFactory)
                    .addInterceptor(new LoggingInterceptor())
                    .addNetworkInterceptor(new NetworkStateInterceptor(new NetworkStateInterceptor.Callback() {
                        @Override
                        public void onState(final int code) {
                            // mCallback may be unset, so network-state changes are dropped until a
                            // listener is registered.
                            if (null != mCallback) {
                                mCallback.NetChanged(code);
                            }
                        }
                    }))
                    .build();
            //唤醒正在等待创建client的线程
            notifyAll();
        }
    }

    @Override
    protected void doImRequest(final JSONObject object, final ImRequestConfig config, final IHttpCallback callback) {
        OkHttpClient client;
        // Requests of the STATE type go out as PUT; every other IM request type is a POST.
        final String method = HttpApiConstant.IMRequestType.STATE.equals(config.getpType()) ? "PUT" : "POST";
        // 获取一个定制的client
        client = getClient().newBuilder()
                .addInterceptor(new TicketInterceptor())
                .addInterceptor(new RetryInterceptor(new RetryInterceptor.Callback() {
                    @NonNull
                    @Override
                    public Request createRequest(Request oldRequest) {
                        // Builds a fresh JSON body from the same object with the same method, so a
                        // retried attempt does not depend on reusing the first attempt's body.
                        return oldRequest
                                .newBuilder()
                                .method(method, RequestBody.create(OkHttpConstants.MEDIA_TYPE_JSON, object.toString()))
                                .build();
                    }
                })).build();
        // 构建请求对象request
        Request request = new Request.Builder()
                .url(getPostUrl(config))
                .method(method, RequestBody.create(OkHttpConstants.MEDIA_TYPE_JSON, object.toString()))
                .tag(config.getMsgId())
                .build();
        // 执行异步请求
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                //回调 ：数据请求失败
                callback.onFailed(50102, object);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read before the status check, so error responses can pass their text
                // on and the body is consumed in both branches.
                String strResult = response.body().string();
                if (response.isSuccessful()) {
                    try {
                        callback.onSuccess(new JSONObject(strResult));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A 2xx reply whose body is not valid JSON is treated like a transport
                        // failure (50102).
                        callback.onFailed(50102, object);
                    }
                } else {
                    // Non-2xx replies pass the real HTTP status and the raw body text instead of
                    // the fixed code.
                    callback.onFailed(response.code(), object, strResult);
                }
            }
        });

    }

    /*
     * =====================================================================通用请求
     */
    @Override
    public void postAsync(@NonNull final RequestInfo requestInfo, final IPostCallback callback) {
        OkHttpClient client;
        // Adds only the ticket interceptor; generic posts have no retry interceptor, unlike IM
        // requests.
        client = getClient().newBuilder()
                .addInterceptor(new TicketInterceptor())
                .build();
        Request request = new Request.Builder()
                .url(requestInfo.getUrl())
                .post(RequestBody.create(OkHttpConstants.MEDIA_TYPE_JSON, requestInfo.getJson()))
                .tag(requestInfo.getTag())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                //回调 ：数据请求失败
                callback.onFailed(40000, requestInfo);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    callback.onSuccess(response.body().string(), requestInfo);
                } else {
                    // Closing first frees the connection; the status code is still readable after
                    // the body is closed.
                    response.close();
                    callback.onFailed(response.code(), requestInfo);
                }
            }
        });

    }

    /*
     * =====================================================================上传文件
     */
    @Override
    public void uploadFile(final FileEntry entry, final IFileUploadCallback callback) {
        OkHttpClient client;
        File encryptFile = new File(entry.getEncryptPath());
        // The progress listener records the bytes sent so far in the entry before notifying the
        // caller, so entry.gettSize reflects upload progress.
        final FileChunkInterceptor fileChunkInterceptor = new FileChunkInterceptor(encryptFile, new ProgressListener() {
            @Override
            public void update(long bytesRead, int progress, boolean done) {
                entry.settSize(bytesRead);
                callback.uploadFileProgressUpdate(progress, entry);
            }
        });
        // Interceptors run in the order added: timestamp, then signing with the user id, then the
        // chunk interceptor, then the file-id interceptor, then retry.
        client = getClient().newBuilder()
                .addInterceptor(new TimeStampInterceptor())
                .addInterceptor(new SignInterceptor(ImSdkConfigManager.getInstance().getFastDfsUserId()))
                .addInterceptor(fileChunkInterceptor)
                .addInterceptor(new FileIdInterceptor(new FileIdInterceptor.Callback() {
                    @Override
                    public void onFileIdObtained(String fileId) {
                        entry.setFid(fileId);
                        callback.uploadFileStart(entry);
                    }
                }))
                .addInterceptor(new RetryInterceptor(new RetryInterceptor.Callback() {
                    @NonNull
                    @Override
                    public Request createRequest(Request oldRequest) {
                        // A retry asks the chunk interceptor for a new request body rather than
                        // reusing the consumed one.
                        return oldRequest.newBuilder().post(fileChunkInterceptor.createRequestBody()).build();
                    }
                }))
                .build();

        String userId = ImSdkConfigManager.getInstance().getFastDfsUserId();
        HttpUrl httpUrl = HttpUrl.parse(ImSdkConfigManager.getInstance().getFastDfsUpload());
        // The user id goes both into the signature and into the "userid" query parameter of the
        // upload URL.
        HttpUrl newUrl = httpUrl.newBuilder().addQueryParameter("userid", userId).build();
        // The builder is given no body or method; the file content is attached by the
        // interceptors. The tag is the entry id as a string, matching what cancel and
        // pauseFileUpload search for.
        final Request request = new Request.Builder().url(newUrl)
                .header("filename", getValidFileName(entry))
                .header("filesize", String.valueOf(entry.getEncryptSize()))
                .tag(String.valueOf(entry.getId()))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.uploadFileError(50035, entry);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // The body is not needed, so the response is closed at once; a successful upload
                // then continues with server-side verification.
                response.close();
                if (response.isSuccessful()) {
                    getFileInfo(entry, callback);
                } else {
                    callback.uploadFileError(50035, entry);
                }
            }
        });
    }

    /**
     * Fetches the stored file's metadata by file id and compares the server's CRC32 with the local
     * encrypted file's CRC32.
     */
    private void getFileInfo(final FileEntry entry, final IFileUploadCallback callback) {
        OkHttpClient client = getClient().newBuilder()
                .addInterceptor(new TimeStampInterceptor())
                .addInterceptor(new SignInterceptor("/info/" + entry.getFid()))
                .build();
        Request request = new Request.Builder()
                .url(ImSdkConfigManager.getInstance().getFastDfsInfo(entry.getFid()))
                .tag(String.valueOf(entry.getId()))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // If the info request itself fails, the upload is still reported as finished
                // without verification.
                callback.uploadFileFinish(entry);   // get info failed -> ignore
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                long crc32 = CRC32Util.getFileCRC32(entry.getEncryptPath());
                // Long.toHexString gives lowercase hex without leading zeros, e.g. CRC 0x00ABCDEF
                // gives "abcdef", so a match needs the server's "crc32" field in that exact form.
                String crc32Local = Long.toHexString(crc32);
                String crc32Server = JsonUtils.getString(response.body().string(), "crc32");
                if (crc32Local.equals(crc32Server)) {
                    callback.uploadFileFinish(entry);
                } else {
                    // On mismatch the caller is told the upload failed, and the remote copy is
                    // removed with a separate request.
                    callback.uploadFileError(50035, entry);
                    deleteFile(entry);
                }
            }
        });
    }

    /**
     * Removes an uploaded file from the server by file id; the result is only logged and no
     * callback is notified.
     */
    private void deleteFile(final FileEntry entry) {
        OkHttpClient client = getClient().newBuilder()
                .addInterceptor(new TimeStampInterceptor())
                .addInterceptor(new SignInterceptor("/delete/" + entry.getFid()))
                .build();
        Request request = new Request.Builder()
                .url(ImSdkConfigManager.getInstance().getFastDfsDelete(entry.getFid()))
                .tag(String.valueOf(entry.getId()))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Logger.getLogger().w("Delete file failed: fileId=" + entry.getFid() + ", error=" + e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                Logger.getLogger().i("Delete file result: fileId=" + entry.getFid() + ", code=" + response.code() +
                        ", message=" + response.body().string());
            }
        });
    }

    /**
     * 暂停待开始或进行中的上传
     */
    @Override
    protected void pauseFileUpload(String itemId) {
        // Pausing an upload cancels any queued or running call tagged with the item id; the pause
        // is not reported here.
        cancel(itemId);
    }

    /*
     * =====================================================================下载文件
     */
    @Override
    public void downloadFile(final FileEntry entry, boolean breakpoint, final IFileDownloadCallback callback) {
        // A queued or running download for the same entry id and URL makes this call a no-op, so
        // two writers never target the same file.
        if (isRepeatedDownload(entry)) return;
        final File file = new File(entry.getEncryptPath());
        // When resuming, the bytes already saved (entry.gettSize) become the start offset;
        // otherwise the download starts at 0.
        final long finishedSize = breakpoint ? entry.gettSize() : 0;
        OkHttpClient client = getClient().newBuilder()
                .addInterceptor(new TimeStampInterceptor())
                .addInterceptor(new SignInterceptor(entry.getFid()))
                .addInterceptor(new RetryInterceptor(new RetryInterceptor.Callback() {
                    @NonNull
                    @Override
                    public Request createRequest(Request oldRequest) {
                        // A GET has no body to rebuild, so a retry reuses the original request
                        // unchanged.
                        return oldRequest;
                    }
                }))
                .addNetworkInterceptor(new ProgressInterceptor(finishedSize, new ProgressListener() {
                    @Override
                    public void update(long bytesRead, int progress, boolean done) {
                        // Completion is reported from here when the progress listener reports
                        // done, not from onResponse.
                        entry.settSize(bytesRead);
                        callback.downloadFileProgressUpdate(progress, entry);
                        if (done) {
                            callback.downloadFileFinish(entry);
                        }
                    }
                }))
                .build();
        // Asks for everything from the offset onward, e.g. finishedSize 2048 gives "bytes=2048-";
        // Locale.US keeps the digits ASCII.
        String range = String.format(Locale.US, "bytes=%d-", finishedSize);
        Request request = new Request.Builder()
                .url(ImSdkConfigManager.getInstance().getFastDfsDownload() + entry.getFid())
                .header("RANGE", range)
                .tag(String.valueOf(entry.getId()))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A call cancelled by downloadFilePause or cancelRequest surfaces as a failure, so
                // cancellation is reported as a pause and not as error 50036.
                if (call.isCanceled()) { // cancel -> pause
                    callback.downloadFilePause(entry);
                } else {
                    callback.downloadFileError(50036, entry);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    try {
                        // Writes the stream into the file starting at finishedSize, so a resumed
                        // download appends after the bytes already saved.
                        FileUtils.save(body.byteStream(), body.contentLength(), file, finishedSize);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A stream error while saving (including a cancel during the read) is
                        // reported as a pause, so the download can resume from the recorded size.
                        callback.downloadFilePause(entry); // save stream exception -> pause
                    }
                } else {
                    response.close();
                    callback.downloadFileError(50036, entry);
                }
            }
        });
    }

    @Override
    public void downloadFilePause(FileEntry entry) {
        cancel(String.valueOf(entry.getId()));
    }

    @Override
    public void cancelRequest(Long tag) {
        // Tags are stored as strings, so the Long is converted to match them.
        cancel(String.valueOf(tag));
    }

    @Override
    public void cancelAll() {
        // Because derived clients share this dispatcher, this cancels every queued and running
        // call from all methods above.
        getClient().dispatcher().cancelAll();
    }

    /**
     * Cancels every call whose tag equals the given string, both those waiting in the dispatcher
     * queue and those already executing; a tag with no match does nothing.
     */
    private void cancel(String tag) {
        Dispatcher dispatcher = getClient().dispatcher();
        List<Call> queuedCalls = dispatcher.queuedCalls();
        for (Call c : queuedCalls) {
            if (tag.equals(c.request().tag())) {
                c.cancel();
            }
        }
        List<Call> runningCalls = dispatcher.runningCalls();
        for (Call c : runningCalls) {
            if (tag.equals(c.request().tag())) {
                c.cancel();
            }
        }
    }

    /**
     * Builds the value of the upload "filename" header from the entry's name.
     */
    private String getValidFileName(FileEntry entry) {
        String name = entry.getName();
        String suffix = FileUtils.getSuffix(name);
        // If the name has no extension of its own, the entry's suffix is appended so the server
        // still sees a file type.
        if (null == suffix) {
            name += "." + entry.getSuffix();
        }
        if (name.length() > MAX_FILE_NAME_LENGTH) {
            // Keeps the last 128 characters, so the extension survives; e.g. a 200-character name
            // keeps characters 72 to 199.
            name = name.substring(name.length() - MAX_FILE_NAME_LENGTH);
        }
        try {
            // URL-encoding keeps non-ASCII names valid in an HTTP header; UTF-8 is always
            // supported by Java, so in practice the catch leaves the raw name only in theory.
            name = URLEncoder.encode(name, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * 是否重复下载
     *
     * @param entry 下载对象
     */
    private boolean isRepeatedDownload(@NonNull FileEntry entry) {
        // A duplicate must match both the entry id tag and the exact download URL, built the same
        // way as in downloadFile.
        String tag = String.valueOf(entry.getId());
        String url = ImSdkConfigManager.getInstance().getFastDfsDownload() + entry.getFid();
        Dispatcher dispatcher = getClient().dispatcher();
        List<Call> queuedCalls = dispatcher.queuedCalls();
        for (Call c : queuedCalls) {
            if (tag.equals(c.request().tag()) && url.equals(c.request().url().toString())) {
                return true;
            }
        }
        List<Call> runningCalls = dispatcher.runningCalls();
        for (Call c : runningCalls) {
            if (tag.equals(c.request().tag()) && url.equals(c.request().url().toString())) {
                return true;
            }
        }
        return false;
    }
}
