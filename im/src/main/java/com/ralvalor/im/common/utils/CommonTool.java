/*
 * Static helpers that read the ImUiKit singleton. ImUiKit.init must have run first for the toast,
 * which uses the context stored there; getPlatformType returns null when init was given no
 * options.
 */
package com.ralvalor.im.common.utils;

import android.support.annotation.StringRes;
import android.widget.Toast;

import com.ralvalor.im.uikit.ImUiKit;
import com.ralvalor.im.uikit.UiKitOptions;

/**
 * 通用工具
 */
public class CommonTool {

    public static void showToast(@StringRes int resId) {
        Toast.makeText(ImUiKit.getInstance().getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * 平台类型，取自UiKit的配置，未配置时为null
     */
    public static String getPlatformType() {
        UiKitOptions options = ImUiKit.getInstance().getOptions();
        return options == null ? null : options.getPlatformType();
    }
}
