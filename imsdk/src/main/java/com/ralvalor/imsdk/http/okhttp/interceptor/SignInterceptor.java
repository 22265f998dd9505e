/*
 * Appends a signature, timestamp and user ID to each request URL. It uses a result fetched from
 * the SDK callback manager for a type and file ID, which this instance then reuses. A null or
 * empty file ID is sent to the lookup as Unknown.
 */
package com.ralvalor.imsdk.http.okhttp.interceptor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvalor.imsdk.manager.ImSdkCallbackManager;
import com.ralvalor.imsdk.security.SignResult;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import static com.ralvalor.imsdk.http.okhttp.constant.OkHttpConstants.QUERY_NAME_SIGN;
import static com.ralvalor.imsdk.http.okhttp.constant.OkHttpConstants.QUERY_NAME_TIMESTAMP;
import static com.ralvalor.imsdk.http.okhttp.constant.OkHttpConstants.QUERY_NAME_USER_ID;

/**
 * 类描述：签名拦截器
 */
public final class SignInterceptor implements Interceptor {

    @NonNull
    private String mType;
    @NonNull
    private String mFileId;
    private SignResult mSignResult;

    public SignInterceptor(@NonNull String type,
                           @Nullable String fileId) {
        mType = type;
        mFileId = TextUtils.isEmpty(fileId) ? "Unknown" : fileId;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .url(createSignUrl(chain.request().url()))
                .build();
        return chain.proceed(request);
    }

    /**
     * 如果URL中已经携带签名串，则直接使用原URL
     */
    @NonNull
    public HttpUrl createSignUrl(@NonNull HttpUrl url) {
        // Only the sign parameter is checked; when it is present, the URL is used unchanged and no
        // lookup is made.
        if (url.queryParameter(QUERY_NAME_SIGN) != null) {
            return url;
        }

        HttpUrl newUrl = url;
        // The first non-null result is cached, so later requests through this instance reuse the
        // same sign and ts. A null result leaves the URL unsigned, and the lookup runs again on
        // the next request.
        if (mSignResult == null) {
            mSignResult = ImSdkCallbackManager.getInstance().getSign(mType, mFileId);
        }

        if (mSignResult != null) {
            newUrl = newUrl.newBuilder()
                    .addQueryParameter(QUERY_NAME_SIGN, mSignResult.getSign())
                    .addQueryParameter(QUERY_NAME_TIMESTAMP, mSignResult.getTs())
                    .addQueryParameter(QUERY_NAME_USER_ID, mSignResult.getUserId())
                    .build();
        }

        return newUrl;
    }
}
