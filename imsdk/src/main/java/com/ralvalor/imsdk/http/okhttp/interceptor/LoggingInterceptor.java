/*
 * Logs each request's URL and headers before it goes down the chain, then logs the response code,
 * headers and elapsed time.
 */
package com.ralvalor.imsdk.http.okhttp.interceptor;

import com.ralvalor.imsdk.logger.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 类描述：日志拦截器
 */
public final class LoggingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        long start = System.currentTimeMillis();
        Request request = chain.request();

        Logger.getLogger().d("Sending request: url=" + request.url() + ", headers=" + request.headers());
        Response response = chain.proceed(request);
        // The elapsed time covers everything after this interceptor in the chain; if proceed
        // throws, only the request line is logged.
        long end = System.currentTimeMillis();

        Logger.getLogger().d("Received response: url=" + request.url() + ", code=" + response.code()
                + ", headers=" + response.headers() + ", time=" + (end - start) + "ms");

        return response;
    }
}
