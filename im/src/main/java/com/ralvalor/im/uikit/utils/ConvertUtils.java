/*
 * Converts dp values to whole pixels by the current screen density.
 */
package com.ralvalor.im.uikit.utils;

import android.content.Context;

/**
 * 单位转换
 */
public class ConvertUtils {

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds positive values to nearest: 3 dp at density 1.5 is
        // 4.5, plus 0.5 gives 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
