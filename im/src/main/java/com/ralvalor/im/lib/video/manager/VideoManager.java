/*
 * Holds at most one camera, one recorder and one player, and moves them between preview, recording
 * and looped playback on a SurfaceHolder. startPreview must open the camera before startRecord,
 * which unlocks it for the recorder; releaseRecorder locks it again. startPlay closes the camera
 * before playing. Audio focus is muted when recording or playback starts and unmuted when it
 * stops, so each start is paired with a stop.
 */
package com.ralvalor.im.lib.video.manager;

import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;

import com.ralvalor.im.lib.video.utils.AudioFunctions;
import com.ralvalor.im.uikit.utils.log.LogUtil;

import java.io.File;

/**
 * 小视频的摄像头预览、录制和播放；录制和播放时占用音频焦点
 */
public class VideoManager {

    private Camera camera;
    private MediaRecorder recorder;
    private MediaPlayer player;
    private String playPath;

    /**
     * 打开后置摄像头并预览
     */
    public void startPreview(SurfaceHolder holder) {
        try {
            if (camera == null) {
                // The camera is opened only once; a later call just rebinds the running camera to
                // the new holder.
                camera = Camera.open(0);
                // Rotates the preview by 90 degrees, matching the orientation hint given to the
                // recorder.
                camera.setDisplayOrientation(90);
            } else {
                camera.stopPreview();
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            LogUtil.e("ERROR: start preview error. " + e.getMessage());
        }
    }

    public void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * 用预览中的摄像头录制到path
     *
     * @return 是否开始录制
     */
    public boolean startRecord(SurfaceHolder holder, String path) {
        recorder = new MediaRecorder();
        try {
            // Requires a camera already opened by startPreview; it is unlocked so the recorder can
            // take it over.
            camera.unlock();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 640x480 at 1024 * 1024 = 1,048,576 bits per second.
            recorder.setVideoSize(640, 480);
            recorder.setVideoEncodingBitRate(1024 * 1024);
            recorder.setOrientationHint(90);
            recorder.setOutputFile(path);
            recorder.setPreviewDisplay(holder.getSurface());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            LogUtil.e("ERROR: start record error. " + e.getMessage());
            releaseRecorder();
            return false;
        }
        // Focus is muted only after the recorder has started, so a failed start leaves it
        // untouched.
        AudioFunctions.muteAudioFocus(true);
        return true;
    }

    /**
     * 停止录制
     *
     * @return 录制的文件是否可用（录制过短时停止会失败）
     */
    public boolean stopRecord() {
        if (recorder == null) {
            return false;
        }
        boolean success = true;
        try {
            // stop throws a RuntimeException when no usable data was recorded; the recorder is
            // still released and focus restored in either case.
            recorder.stop();
        } catch (RuntimeException e) {
            LogUtil.e("ERROR: stop record error. " + e.getMessage());
            success = false;
        }
        releaseRecorder();
        AudioFunctions.muteAudioFocus(false);
        return success;
    }

    private void releaseRecorder() {
        recorder.release();
        recorder = null;
        // Locks the camera again so that preview can resume after a recording ends or fails.
        camera.lock();
    }

    /**
     * 关闭摄像头，循环播放path
     */
    public void startPlay(SurfaceHolder holder, String path) {
        // The camera is released and any previous player is stopped, keeping its file, before a
        // new player is built.
        releaseCamera();
        stopPlay(false);
        playPath = path;
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.setDisplay(holder);
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception e) {
            LogUtil.e("ERROR: play error. " + e.getMessage());
            player.release();
            player = null;
            // Returns before muting focus, so failed playback takes no focus; playPath stays set
            // so a later stopPlay(true) can still delete the file.
            return;
        }
        AudioFunctions.muteAudioFocus(true);
    }

    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void resume() {
        if (player != null) {
            player.start();
        }
    }

    /**
     * 停止播放
     *
     * @param delete 是否删除播放的文件
     */
    public void stopPlay(boolean delete) {
        if (player != null) {
            player.release();
            player = null;
            // Focus is unmuted only when a player existed, which pairs with the mute in startPlay.
            AudioFunctions.muteAudioFocus(false);
        }
        // The file is deleted whether or not a player existed.
        if (delete && playPath != null) {
            new File(playPath).delete();
            playPath = null;
        }
    }

    /**
     * 播放中视频的时长，毫秒
     */
    public int getDuration() {
        return player == null ? 0 : player.getDuration();
    }
}
