/*
 * Puts a freshly fetched ticket into each request's header and reports 400 and 401 responses to
 * the callback manager as a state change.
 */
package com.ralvalor.imsdk.http.okhttp.interceptor;

import com.ralvalor.imsdk.manager.ImSdkCallbackManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import static com.ralvalor.imsdk.http.okhttp.constant.OkHttpConstants.CODE_BAD_REQUEST;
import static com.ralvalor.imsdk.http.okhttp.constant.OkHttpConstants.CODE_UNAUTHORIZED;
import static com.ralvalor.imsdk.http.okhttp.constant.OkHttpConstants.HEADER_NAME_TICKET;

/**
 * 类描述：票据拦截器
 */
public final class TicketInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        String ticket = ImSdkCallbackManager.getInstance().getTicket();
        // header replaces any ticket header already on the request rather than adding a second
        // one.
        Request request = chain.request().newBuilder()
                .header(HEADER_NAME_TICKET, ticket)
                .build();

        Response response = chain.proceed(request);
        boolean isTicketExpired = (response.code() == CODE_BAD_REQUEST || response.code() == CODE_UNAUTHORIZED);
        if (isTicketExpired) {
            // The ticket passed is the one just sent, not a newly fetched one; the response is
            // returned unchanged either way.
            ImSdkCallbackManager.getInstance().callState(50024, ticket);
        }

        return response;
    }
}
