/*
 * Holds the intent actions, extra keys and session-type constants for the chat and user-detail
 * screens, and builds the intents that open them. Each start method packs its values into a Bundle
 * nested under one extra key. It also sets the caller's own package on the intent, so the action
 * resolves only to activities inside this app.
 */
package com.ralvalor.im.uikit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IntDef;

import com.ralvalor.im.common.utils.CommonTool;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 传递参数
 */
public class IntentParam {

    public static final String ACTION_CHAT = "action.xjda.im.uikit.chatlist";
    public static final String ACTION_CHAT_DEF = "action.xjda.im.uikit.chatlist.def";
    public static final String ACTION_USER_DETAIL = "action.xdja.im.uikit.user.detail";
    public static final String PARAM_CHAT = "Param_chatList";
    public static final String PARAM_SESSION_ID = "talkerId";
    public static final String PARAM_SESSION_TYPE = "talkType";

    public static final String PARAM_SETTING = "Param_setting";
    public static final String PARAM_ACCOUNT = "account";

    public static final int SESSION_TYPE_P2P = 1;
    public static final int SESSION_TYPE_P2G = 2;

    /**
     * With SOURCE retention this annotation exists only for lint, which checks that sessionType
     * arguments are one of the two constants; nothing remains at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SESSION_TYPE_P2P, SESSION_TYPE_P2G})
    public @interface Session {
    }

    public static void startChatActivity(Context context, String sessionId, @Session int sessionType) {
        Intent intent = new Intent();
        // A platform type of exactly "1" selects ACTION_CHAT. Any other value, including null,
        // since "1".equals tolerates it, selects ACTION_CHAT_DEF.
        if("1".equals(CommonTool.getPlatformType())){
            intent.setAction(ACTION_CHAT);
        }else{
            intent.setAction(ACTION_CHAT_DEF);
        }
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_SESSION_ID, sessionId);
        bundle.putInt(PARAM_SESSION_TYPE, sessionType);
        // The session id and type travel inside a Bundle under PARAM_CHAT, not as top-level
        // extras, so a receiver must read that Bundle first.
        intent.putExtra(PARAM_CHAT, bundle);
        intent.setPackage(context.getPackageName());
        context.startActivity(intent);
    }

    public static void startChatActivity(Context context, Bundle bundle) {
        Intent intent = new Intent();
        // Unlike the overload above, this one always uses ACTION_CHAT whatever the platform type,
        // and passes the caller's Bundle through unchanged.
        intent.setAction(ACTION_CHAT);
        intent.putExtra(PARAM_CHAT, bundle);
        intent.setPackage(context.getPackageName());
        context.startActivity(intent);
    }

    public static void startSettingActivity(Context context, String account) {
        Intent intent = new Intent();
        intent.setAction(ACTION_USER_DETAIL);
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_ACCOUNT, account);
        intent.putExtra(PARAM_SETTING, bundle);
        intent.setPackage(context.getPackageName());
        context.startActivity(intent);
    }

}
