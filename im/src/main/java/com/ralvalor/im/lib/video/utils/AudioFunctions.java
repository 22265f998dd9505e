/*
 * Requests or abandons transient audio focus on the music stream through the app-wide context, and
 * reports whether the system granted the change.
 */
package com.ralvalor.im.lib.video.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.ralvalor.im.uikit.ImUiKit;
import com.ralvalor.im.uikit.utils.log.LogUtil;

public class AudioFunctions {

    /**
     * @param bMute true，申请audio音频焦点，静音; false, 放音
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    public static boolean muteAudioFocus(boolean bMute) {
        boolean granted = false;
        AudioManager am = (AudioManager) ImUiKit.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
        int result;
        if (bMute) {
            // AUDIOFOCUS_GAIN_TRANSIENT asks other players to pause for a short time; because the
            // listener is null, no focus-change callbacks are delivered.
            result = am.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                granted = true;
            }
        } else {
            // Abandoning focus with the same null listener also returns AUDIOFOCUS_REQUEST_GRANTED
            // on success, so the boolean means the same thing in both branches.
            result = am.abandonAudioFocus(null);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                granted = true;
            }
        }
        LogUtil.d("pauseMusic bMute=" + bMute + " result=" + granted);
        return granted;
    }

}
