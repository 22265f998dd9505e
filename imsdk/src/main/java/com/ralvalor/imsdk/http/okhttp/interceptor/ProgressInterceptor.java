/*
 * Reports download progress by wrapping each response body so that every read from it is passed on
 * to a listener. Counting starts at an offset given at construction, so a resumed download reports
 * bytes from the start of the file. intercept swaps in ProgressResponseBody. Its source wraps the
 * original source once, adds up the bytes read and calls update after each read, including the
 * final read that returns -1 with done set.
 */
package com.ralvalor.imsdk.http.okhttp.interceptor;

import android.support.annotation.NonNull;

import com.ralvalor.imsdk.http.okhttp.ProgressListener;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * 类描述：下载进度拦截器，从起始位置tSize开始计算已下载的字节数和进度
 */
public final class ProgressInterceptor implements Interceptor {

    /**
     * Bytes already held before this request; both the running count and the total start from it.
     */
    private final long mStart; // 本次下载的起始位置
    @NonNull
    private final ProgressListener mProgressListener;

    public ProgressInterceptor(long tSize, @NonNull ProgressListener listener) {
        mStart = tSize;
        mProgressListener = listener;
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        return response.newBuilder()
                .body(new ProgressResponseBody(response.body()))
                .build();
    }

    /**
     * 类描述：带进度的响应体
     */
    private final class ProgressResponseBody extends ResponseBody {
        private final ResponseBody mBody;
        private BufferedSource mSource;

        ProgressResponseBody(ResponseBody body) {
            mBody = body;
        }

        @Override
        public MediaType contentType() {
            return mBody.contentType();
        }

        @Override
        public long contentLength() {
            return mBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Built once and reused, so the count is never restarted and bytes are never counted
            // twice.
            if (mSource == null) {
                mSource = Okio.buffer(new ForwardingSource(mBody.source()) {
                    private long transfered = mStart;

                    @Override
                    public long read(@NonNull Buffer sink, long byteCount) throws IOException {
                        long read = super.read(sink, byteCount);
                        // -1 means end of stream: transfered stays the same and the listener is
                        // told the transfer is done.
                        boolean done = read == -1;
                        if (!done) {
                            transfered += read;
                        }
                        // 整个文件的长度 = 起始位置 + 本次下载的长度
                        long total = mStart + contentLength();
                        // Example: mStart 1000, contentLength 3000, transfered 2500 gives total
                        // 4000 and percent 62. An unknown (-1) or zero length gives 0.
                        int percent = contentLength() > 0 ? (int) (transfered * 100 / total) : 0;
                        mProgressListener.update(transfered, percent, done);
                        return read;
                    }
                });
            }
            return mSource;
        }
    }
}
