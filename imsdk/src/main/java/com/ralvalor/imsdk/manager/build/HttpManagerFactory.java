/*
 * Supplies the HttpManager to use, which is always the OkHttpManager singleton. Callers therefore
 * depend only on the HttpManager type.
 */
package com.ralvalor.imsdk.manager.build;

import com.ralvalor.imsdk.http.okhttp.OkHttpManager;
import com.ralvalor.imsdk.manager.HttpManager;

/**
 * 网络管理类的工厂
 */
public class HttpManagerFactory {

    public static HttpManager getHttpManager() {
        return OkHttpManager.getInstance();
    }
}
