/*
 * Obtains a file ID from the first response and attaches it to every later request. The first call
 * passes the request through, reads the ID from the JSON body and reports it to the callback.
 * Later calls on the same instance add the ID as a header. The ID lives in the instance, so one
 * instance serves one upload.
 */
package com.ralvalor.imsdk.http.okhttp.interceptor;

import android.support.annotation.NonNull;

import com.ralvalor.imsdk.util.JsonUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static com.ralvalor.imsdk.http.okhttp.constant.OkHttpConstants.HEADER_NAME_FILE_ID;
import static com.ralvalor.imsdk.http.okhttp.constant.OkHttpConstants.JSON_NAME_FILE_ID;
import static com.ralvalor.imsdk.http.okhttp.constant.OkHttpConstants.MEDIA_TYPE_JSON;

/**
 * 类描述：文件ID拦截器
 */
public final class FileIdInterceptor implements Interceptor {

    private String mFileId;
    @NonNull
    private Callback mCallback;

    public FileIdInterceptor(@NonNull Callback callback) {
        mCallback = callback;
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        if (mFileId == null) {
            // 若文件ID为空，则是上传请求的开始
            Response response = chain.proceed(chain.request());
            // Reading the body uses it up, so the text is kept and a new JSON body is built from
            // it below; callers can still read the content.
            String json = response.body().string();
            mFileId = JsonUtils.getString(json, JSON_NAME_FILE_ID);

            // 回调获取到的文件ID
            mCallback.onFileIdObtained(mFileId);

            return response.newBuilder()
                    .body(ResponseBody.create(MEDIA_TYPE_JSON, json)) // 重新生成body
                    .build();
        } else {
            // 后续请求，添加文件ID头
            Request request = chain.request()
                    .newBuilder()
                    .header(HEADER_NAME_FILE_ID, mFileId)
                    .build();
            return chain.proceed(request);
        }
    }

    public interface Callback {
        void onFileIdObtained(String fileId);
    }
}
