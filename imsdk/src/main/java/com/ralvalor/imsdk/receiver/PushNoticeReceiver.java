/*
 * Forwards push broadcasts with action com.ralvalor.apushsdk to ImSdkService as an im.action.topic
 * intent, copying the topic extra into im.topic.param; broadcasts with any other action are
 * ignored.
 */
package com.ralvalor.imsdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvalor.imsdk.ImSdkService;

/**
 * @description: 推送消息接收
 */
public class PushNoticeReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        if ("com.ralvalor.apushsdk".equals(intent.getAction())) {
            // The topic is null when the broadcast carries no topic extra, and it is passed on
            // unchanged.
            String topic = intent.getStringExtra("topic");
            Intent imIntent = new Intent(context, ImSdkService.class);
            imIntent.putExtra("im.topic.param", topic);
            imIntent.setAction("im.action.topic");
            context.startService(imIntent);
        }
    }
}
