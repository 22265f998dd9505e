/*
 * Relays push broadcasts with action com.ralvalor.apushsdk to ImSdkService, copying their topic
 * extra into an im.action.topic intent under im.topic.param; other actions are dropped.
 */
package com.ralvalor.imsdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvalor.imsdk.ImSdkService;

/**
 * @description: 推送消息
 */
public class PushReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        if ("com.ralvalor.apushsdk".equals(intent.getAction())) {
            // A missing topic extra gives null here, and the service receives that null as is.
            String topic = intent.getStringExtra("topic");
            Intent imIntent = new Intent(context, ImSdkService.class);
            imIntent.putExtra("im.topic.param", topic);
            imIntent.setAction("im.action.topic");
            context.startService(imIntent);
        }
    }
}
