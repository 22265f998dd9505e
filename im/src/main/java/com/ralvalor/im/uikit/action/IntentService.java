/*
 * Declares router methods that open screens. Each method's annotation names its target, either a
 * class by name or a package and class pair in another app. Each @Key pairs an argument with the
 * IntentParam extra name it is sent under.
 */
package com.ralvalor.im.uikit.action;

import com.ralvalor.im.common.router.annotations.ClassName;
import com.ralvalor.im.common.router.annotations.Component;
import com.ralvalor.im.common.router.annotations.Key;
import com.ralvalor.im.uikit.IntentParam;

/**
 * Activity的行为
 */
public interface IntentService {
    @ClassName("com.ralvalor.im.uikit.ui.activity.ChatListActivity")
    void openChatListActivity(@Key(IntentParam.PARAM_SESSION_ID) String sessionId, @Key(IntentParam.PARAM_SESSION_TYPE) int sessionType);

    @Component(pkg = "com.ralvalor.video.xypolice",
            cls = "com.xdja.contact.presenter.activity.SingleChatSettingsPresenter")
    void openSettingActivity(@Key(IntentParam.PARAM_SESSION_ID) String sessionId, @Key(IntentParam.PARAM_SESSION_TYPE) int sessionType);

    @Component(pkg = "com.ralvalor.carhelper",
            cls = "com.ralvalor.carhelper.activity.SplashActivity")
    void openCarhelperActivity();
}
