/*
 * Adds a query parameter to each outgoing request holding a time 30 minutes ahead, based on server
 * time where possible. The first interception fetches a server timestamp and keeps its offset from
 * device uptime in a static field shared by all instances. Later requests add current uptime to
 * that offset. If the fetch fails, the offset stays zero, the local wall clock is used, and the
 * next request tries the fetch again.
 */
package com.ralvalor.imsdk.http.okhttp.interceptor;

import static com.ralvalor.imsdk.http.okhttp.constant.OkHttpConstants.QUERY_NAME_TIMESTAMP;

import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.ralvalor.imsdk.manager.ImSdkConfigManager;
import com.ralvalor.imsdk.util.JsonUtils;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 时间戳拦截器。
 *
 */
public final class TimeStampInterceptor implements Interceptor {

    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final int EXPIRED_TIME = 30 * 60 * 1000;

    /**
     * Server time minus uptime at fetch; zero means not yet fetched.
     */
    private static long sBootTime;

    @Override
    public Response intercept(@NonNull final Chain chain) throws IOException {
        // 首次请求时获取服务器时间
        synchronized (TimeStampInterceptor.class) {
            // The class lock makes concurrent first requests wait, so one fetch runs at a time.
            if (sBootTime == 0) {
                // A fresh client has none of this interceptor chain.
                OkHttpClient okHttpClient = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(ImSdkConfigManager.getInstance().getFastDfsTime())
                        .build();
                try {
                    Response response = okHttpClient.newCall(request).execute();
                    // Example: server 1,000,000 at uptime 200 gives an offset of 999,800.
                    sBootTime = JsonUtils.getLong(response.body().string(), "timestamp")
                            - SystemClock.elapsedRealtime();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // 构造URL
        final HttpUrl url = chain.request().url().newBuilder().addQueryParameter(QUERY_NAME_TIMESTAMP,
                                                                                 String.valueOf(getExpiredTimestamp()))
                .build();
        // 构造请求
        final Request request = chain.request().newBuilder().url(url).build();
        // 执行请求
        return chain.proceed(request);
    }

    private long getExpiredTimestamp() {
        // At uptime 500 that offset gives 1,000,300. A zero or negative offset falls back to the
        // wall clock.
        long now = sBootTime > 0 ? sBootTime + SystemClock.elapsedRealtime() : System.currentTimeMillis();
        return now + EXPIRED_TIME;
    }
}
