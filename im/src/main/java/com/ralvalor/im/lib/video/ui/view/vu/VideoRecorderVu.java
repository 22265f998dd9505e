/*
 * Defines the recorder view that the activity drives: back-key handling, record-state queries,
 * preview start, re-recording and access to the VideoManager.
 */
package com.ralvalor.im.lib.video.ui.view.vu;

import com.ralvalor.im.base.frame.view.ActivityBaseView;
import com.ralvalor.im.lib.video.manager.VideoManager;
import com.ralvalor.im.lib.video.ui.presenter.VideoRecorderPresenter;

public interface VideoRecorderVu extends ActivityBaseView<VideoRecorderPresenter> {
    /**
     * VideoRecorderActivity treats a return of 0 as permission to run the default back handling.
     */
    int onKeyBack();
    boolean isCompleteRecord();

    void cancelAndRerecord();

    void startPreview();

    boolean isSending();

    VideoManager getVideoManager();
}
