/*
 * Declares the single presenter action of the recorder: sending a recorded VideoItem.
 */
package com.ralvalor.im.lib.video.ui.presenter;

import com.ralvalor.im.base.frame.Presenter;
import com.ralvalor.im.lib.video.bean.VideoItem;

public interface VideoRecorderPresenter extends Presenter {
    void sendVideoMessage(VideoItem item);
}
