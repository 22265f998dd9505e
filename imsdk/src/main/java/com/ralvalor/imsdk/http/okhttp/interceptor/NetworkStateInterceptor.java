/*
 * Reports network state codes to a callback based on the outcome of each call, and otherwise
 * passes results through unchanged.
 */
package com.ralvalor.imsdk.http.okhttp.interceptor;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 类描述：网络状态拦截器
 */
public final class NetworkStateInterceptor implements Interceptor {

    @NonNull
    private Callback mCallback;

    public NetworkStateInterceptor(@NonNull Callback callback) {
        mCallback = callback;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        try {
            Response response = chain.proceed(chain.request());
            // 收到响应，网络链路正常
            mCallback.onState(40000);
            return response;
        } catch (IOException e) {
            e.printStackTrace();

            // Only timeouts and unresolved hosts are reported; other IOExceptions report nothing,
            // and every exception is rethrown to the caller.
            if (e instanceof SocketTimeoutException) {
                // 超时异常
                mCallback.onState(40007);
            } else if (e instanceof UnknownHostException) {
                // 无法解析主机
                mCallback.onState(40004);
            }

            throw e;
        }
    }

    public interface Callback {
        void onState(int code);
    }
}
