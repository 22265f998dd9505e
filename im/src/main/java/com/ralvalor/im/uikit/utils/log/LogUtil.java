/*
 * Writes debug and error logs under one fixed tag, so all UiKit output can be filtered together.
 */
package com.ralvalor.im.uikit.utils.log;

import android.util.Log;

/**
 * UiKit的日志
 */
public class LogUtil {

    private static final String TAG = "ImUiKit";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
