/*
 * Holds the platform type string passed to ImUiKit.init; the test with "1" gets ACTION_CHAT and
 * with "0" gets ACTION_CHAT_DEF.
 */
package com.ralvalor.im.uikit;

/**
 * UiKit的配置
 */
public class UiKitOptions {

    /**
     * 平台类型，"1"时聊天界面用IntentParam.ACTION_CHAT
     */
    private String platformType;

    public String getPlatformType() {
        return platformType;
    }

    public void setPlatformType(String platformType) {
        this.platformType = platformType;
    }
}
