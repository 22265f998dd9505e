/*
 * Three-state recorder screen that drives a VideoManager. A record tap moves from preview to
 * recording, and a successful stop moves on to review, which loops the clip; rerecord, a failed
 * stop, or back during review return to preview. showState maps the state, and whether preview has
 * begun, onto the three buttons. The surface callbacks rebind preview or playback when the surface
 * comes back and release the camera when it goes.
 */
package com.ralvalor.im.lib.video.ui.view;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.ralvalor.im.lib.video.bean.VideoItem;
import com.ralvalor.im.lib.video.manager.VideoManager;
import com.ralvalor.im.lib.video.ui.presenter.VideoRecorderPresenter;
import com.ralvalor.im.lib.video.ui.view.vu.VideoRecorderVu;
import com.ralvalor.im.uikit.ImUiKit;
import com.ralvalor.im.uikit.R;
import com.ralvalor.im.uikit.base.ImActivitySuperView;

import java.io.File;

/**
 * 小视频录制界面：预览 -> 录制 -> 回放（重录或发送）
 */
public class ViewVideoRecorder extends ImActivitySuperView<VideoRecorderPresenter> implements VideoRecorderVu,
        View.OnClickListener, SurfaceHolder.Callback {

    private static final int STATE_PREVIEW = 0;
    private static final int STATE_RECORDING = 1;
    private static final int STATE_REVIEW = 2;

    private final VideoManager videoManager = new VideoManager();
    private SurfaceHolder surfaceHolder;
    private TextView tvRecord;
    private TextView tvRerecord;
    private TextView tvSend;

    private int state = STATE_PREVIEW;
    /**
     * 有权限并已开始预览
     */
    private boolean previewStarted;
    /**
     * Set when send is tapped and never cleared in this class.
     */
    private boolean sending;
    private String videoPath;

    @Override
    protected int getLayoutRes() {
        return R.layout.im_uikit_activity_video_recorder;
    }

    @Override
    protected void injectView() {
        super.injectView();
        surfaceHolder = ((SurfaceView) findViewById(R.id.sv_video)).getHolder();
        surfaceHolder.addCallback(this);
        tvRecord = (TextView) findViewById(R.id.tv_record);
        tvRerecord = (TextView) findViewById(R.id.tv_rerecord);
        tvSend = (TextView) findViewById(R.id.tv_send);
        tvRecord.setOnClickListener(this);
        tvRerecord.setOnClickListener(this);
        tvSend.setOnClickListener(this);
        showState();
    }

    private void showState() {
        // Record shows once preview has begun and outside review, and is selected and labelled as
        // stop while recording; rerecord and send show only during review.
        tvRecord.setVisibility(previewStarted && state != STATE_REVIEW ? View.VISIBLE : View.GONE);
        tvRecord.setSelected(state == STATE_RECORDING);
        tvRecord.setText(state == STATE_RECORDING ? R.string.im_uikit_video_stop : R.string.im_uikit_video_record);
        tvRerecord.setVisibility(state == STATE_REVIEW ? View.VISIBLE : View.GONE);
        tvSend.setVisibility(state == STATE_REVIEW ? View.VISIBLE : View.GONE);
    }

    @Override
    public void startPreview() {
        previewStarted = true;
        videoManager.startPreview(surfaceHolder);
        showState();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_record) {
            if (state == STATE_RECORDING) {
                stopRecord();
            } else {
                startRecord();
            }
        } else if (id == R.id.tv_rerecord) {
            cancelAndRerecord();
        } else if (id == R.id.tv_send) {
            sending = true;
            // The duration comes from the looping player, which gives 0 if playback failed to
            // start; the size comes from the file length.
            getPresenter().sendVideoMessage(new VideoItem(videoPath, videoManager.getDuration(),
                    new File(videoPath).length()));
        }
    }

    private void startRecord() {
        // Each recording gets a new file in the UiKit cache, named by the current time in
        // milliseconds.
        videoPath = new File(ImUiKit.getInstance().getCacheDir(), System.currentTimeMillis() + ".mp4").getPath();
        // The state changes only if recording really started; otherwise the screen stays in
        // preview.
        if (videoManager.startRecord(surfaceHolder, videoPath)) {
            state = STATE_RECORDING;
            showState();
        }
    }

    /**
     * 停止录制并回放，录制失败时重录
     */
    private void stopRecord() {
        if (videoManager.stopRecord()) {
            state = STATE_REVIEW;
            showState();
            videoManager.startPlay(surfaceHolder, videoPath);
        } else {
            // The state is still recording here, so cancelAndRerecord calls stopRecord again. That
            // call returns false at once because the recorder is already null, and the partial
            // file is then deleted.
            cancelAndRerecord();
        }
    }

    /**
     * 放弃录制中或回放中的视频，回到预览
     */
    @Override
    public void cancelAndRerecord() {
        if (state == STATE_RECORDING) {
            videoManager.stopRecord();
            new File(videoPath).delete();
        } else if (state == STATE_REVIEW) {
            // Stops playback and deletes the reviewed file, which is the same path as videoPath.
            videoManager.stopPlay(true);
        }
        state = STATE_PREVIEW;
        showState();
        // Without a started preview the camera is not reopened.
        if (previewStarted) {
            videoManager.startPreview(surfaceHolder);
        }
    }

    /**
     * 回放时返回键重录，其他情况返回0由Activity处理
     */
    @Override
    public int onKeyBack() {
        if (state == STATE_REVIEW) {
            cancelAndRerecord();
            // 1 tells the caller that the key was handled; 0 leaves it to the Activity.
            return 1;
        }
        return 0;
    }

    @Override
    public boolean isCompleteRecord() {
        return state == STATE_REVIEW;
    }

    @Override
    public boolean isSending() {
        return sending;
    }

    @Override
    public VideoManager getVideoManager() {
        return videoManager;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A recreated surface needs playback or preview bound to it again. In review the player
        // restarts, which also releases the old player.
        if (state == STATE_REVIEW) {
            videoManager.startPlay(holder, videoPath);
        } else if (previewStarted) {
            videoManager.startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the camera is released; a player keeps going until surfaceCreated replaces it or
        // stopPlay is called.
        videoManager.releaseCamera();
    }
}
