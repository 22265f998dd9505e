/*
 * Repeats a failed call with growing waits until it succeeds, hits a stop code in the body, is
 * canceled, or runs out of time. Each attempt's outcome, a response or an IOException, is wrapped
 * in a RetryResponse, whose checks drive the loop. The callback builds retry requests from the
 * original request. The calling thread sleeps between attempts. After the loop the last exception
 * is rethrown; if there is none, the last response is returned, even when it is unsuccessful.
 */
package com.ralvalor.imsdk.http.okhttp.interceptor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvalor.imsdk.logger.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import static com.ralvalor.imsdk.http.okhttp.constant.OkHttpConstants.ERROR_CODE_NOT_FRIEND;
import static com.ralvalor.imsdk.http.okhttp.constant.OkHttpConstants.ERROR_CODE_TICKET_EXPIRED;
import static com.ralvalor.imsdk.http.okhttp.constant.OkHttpConstants.EXCEPTION_MESSAGE_CANCEL;

/**
 * 类描述：重试拦截器
 */
public final class RetryInterceptor implements Interceptor {

    private static final long MAX_RETRY_TIME = 600 * 1000; // 最大重发计时：600s
    private static final long DELAY_INTERVAL = 3 * 1000; // 延迟递增间隔：3s
    @NonNull
    private Callback mCallback;

    public RetryInterceptor(@NonNull Callback callback) {
        mCallback = callback;
    }

    /**
     * Retries while the last attempt threw or returned a non-2xx status, unless the body carries a
     * stop code or the call was canceled, and only while under 600 s from the first attempt. The
     * wait grows by 3 s each time (3, 6, 9 s and so on). The time check comes before the wait, so
     * the last wait and attempt can end past 600 s. An interrupted wait stops the retries.
     */
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        long startTime = System.currentTimeMillis();
        int retry = 0;
        RetryResponse response = proceedRequest(chain, chain.request());
        // The short-circuit order matters: isAborted reads and rebuilds the body, and it runs only
        // for a failed attempt. If attempts took no time, retries would stop after 20: the waits
        // then total 3 × (1 + … + 20) = 630 s, and the check before a 21st finds 600 s passed.
        while (response.isFailed() && !response.isAborted() && !response.isCanceled() &&
                System.currentTimeMillis() - startTime < MAX_RETRY_TIME) {
            try {
                // 延迟递增重试
                retry++;
                long delay = DELAY_INTERVAL * retry;
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // An interrupted wait ends the retries, and the last result is handed on.
                Thread.currentThread().interrupt();
                break;
            }

            // Logging the response calls toString, which reads its body; this happens only here,
            // just before the next attempt replaces the response.
            Logger.getLogger().d("Retry request: url=" + chain.request().url()
                    + ", headers=" + chain.request().headers() + ", reason=" + response);
            // Each retry is built from the chain's original request, not from the previous retry.
            Request request = mCallback.createRequest(chain.request());
            response = proceedRequest(chain, request);
        }

        // 重试仍然无果，抛出最后一次异常
        if (response.exception != null) {
            throw response.exception;
        }

        return response.response;
    }

    private RetryResponse proceedRequest(Chain chain, Request request) {
        RetryResponse retryResponse;

        try {
            Response response = chain.proceed(request);
            retryResponse = new RetryResponse(response, null);
        } catch (IOException e) {
            e.printStackTrace();
            retryResponse = new RetryResponse(null, e);
        }

        return retryResponse;
    }

    public interface Callback {
        @NonNull Request createRequest(Request request);
    }

    /**
     * 类描述：重试Response
     */
    private static final class RetryResponse {
        @Nullable
        Response response;
        @Nullable IOException exception;

        RetryResponse(@Nullable Response response, @Nullable IOException exception) {
            this.response = response;
            this.exception = exception;
        }

        boolean isFailed() {
            return response == null || !response.isSuccessful();
        }

        /**
         * A JSON body with code 703 or 0x00009008 stops retrying; when code is missing or 0,
         * errCode is used instead, so {"errCode":703} aborts. The body can be read only once, so
         * the finally block rebuilds it from the text read, even after returning true. A body that
         * fails to read is rebuilt empty, and a non-JSON body is kept as is.
         */
        boolean isAborted() {
            if (response == null) {
                return false;
            }

            String json = null;
            try {
                json = response.body().string();

                JSONObject jsonObject = new JSONObject(json);
                int code = jsonObject.optInt("code");
                if (code == 0) {
                    code = jsonObject.optInt("errCode");
                }
                return code == ERROR_CODE_NOT_FRIEND || code == ERROR_CODE_TICKET_EXPIRED;
            } catch (IOException e) {
                e.printStackTrace();
                json = "";
                Logger.getLogger().e("Read error content exception: " + e);
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // 重新生成body，保证上层依然可以解析
                if (json != null) {
                    response = response.newBuilder()
                            .body(ResponseBody.create(response.body().contentType(), json))
                            .build();
                }
            }

            return false;
        }

        boolean isCanceled() {
            // Matches only the exact Canceled message; when a response arrived, exception is null
            // and the attempt never counts as canceled.
            return exception != null && EXCEPTION_MESSAGE_CANCEL.equals(exception.getMessage());
        }

        @Override
        public String toString() {
            if (response != null) {
                String content = null;
                try {
                    content = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return "RetryResponse{" +
                        "code=" + response.code() +
                        ", headers=" + response.headers() +
                        ", content=" + content +
                        '}';
            } else if (exception != null) {
                return "RetryResponse{" +
                        "exception=" + exception +
                        '}';
            } else {
                return super.toString();
            }
        }
    }
}
