package com.ralvalor.imsdk.http.okhttp.interceptor;

import android.support.annotation.NonNull;

import com.ralvalor.imsdk.http.okhttp.ProgressListener;
import com.ralvalor.imsdk.http.okhttp.body.ChunkProgressRequestBody;

import java.io.File;
import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static com.ralvalor.imsdk.http.okhttp.constant.OkHttpConstants.CHUNK_LENGTH;

/**
 * 类描述：文件分块拦截器
 */
public final class FileChunkInterceptor implements Interceptor {

    @NonNull
    private File mFile; // 需要上传的文件
    @NonNull
    private ProgressListener mProgressListener; // 进度监听器

    private int mChunk; // 当前块号

    public FileChunkInterceptor(@NonNull File file,
                                @NonNull ProgressListener callback) {
        mFile = file;
        mProgressListener = callback;
    }

    /**
     * Sends one request per chunk, each a copy of the original request with a new body, and
     * returns the last response. A 12582912-byte file takes three requests. The first unsuccessful
     * response ends the loop and is returned as is. An empty file fails with an IOException.
     */
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Response response = null;

        // Reset on every call, so the same instance restarts from chunk 0 each time.
        mChunk = 0;
        // 文件剩余长度(此次上传到服务端的数据长度)
        long fileLength = mFile.length() - (long) mChunk * CHUNK_LENGTH;
        while (fileLength > 0) {
            Request request = chain.request()
                    .newBuilder()
                    .post(createRequestBody())
                    .build();
            response = chain.proceed(request);
            if (!response.isSuccessful()) {
                break;
            }

            // Must advance before the next createRequestBody, since the body captures the chunk
            // number when it is built.
            mChunk++;
            // 文件剩余长度(此次上传到服务端的数据长度)
            fileLength = mFile.length() - (long) mChunk * CHUNK_LENGTH;
            if (fileLength > 0) {
                response.close();
            }
        }

        if (response == null) {
            throw new IOException("Empty file: " + mFile);
        }
        return response;
    }

    /**
     * 创建请求体
     */
    @NonNull
    public RequestBody createRequestBody() {
        return new ChunkProgressRequestBody(mFile, mChunk, mProgressListener);
    }
}
