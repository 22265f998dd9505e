/*
 * Hosts the full-screen short-video recording screen, and acts as its own presenter for the
 * ViewVideoRecorder view. Binding first checks camera access. Below Android M it opens the camera
 * as a test, and from M on it checks or requests the runtime permissions. Preview starts only
 * after that check passes; a denial shows a toast and closes the screen. Lifecycle callbacks are
 * forwarded to the view: a finished recording pauses or resumes playback, while an unfinished one
 * is cancelled and restarted. sendVideoMessage hands the recorded VideoItem back through the
 * activity result.
 */
package com.ralvalor.im.lib.video.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;

import com.ralvalor.im.common.utils.CommonTool;
import com.ralvalor.im.common.utils.PermissionUtils;
import com.ralvalor.im.lib.video.bean.VideoItem;
import com.ralvalor.im.lib.video.ui.presenter.VideoRecorderPresenter;
import com.ralvalor.im.lib.video.ui.view.ViewVideoRecorder;
import com.ralvalor.im.lib.video.ui.view.vu.VideoRecorderVu;
import com.ralvalor.im.uikit.R;
import com.ralvalor.im.uikit.base.ImBaseActivity;
import com.ralvalor.im.uikit.utils.log.LogUtil;

/**
 * 小视频录制
 */
public class VideoRecorderActivity extends ImBaseActivity<VideoRecorderPresenter, VideoRecorderVu> implements VideoRecorderPresenter {

    @Override
    @NonNull
    protected Class<? extends VideoRecorderVu> getVuClass() {
        return ViewVideoRecorder.class;
    }

    @Override
    @NonNull
    protected VideoRecorderPresenter getPresenter() {
        // The activity implements VideoRecorderPresenter itself, so the presenter given to the
        // base class is this instance and sendVideoMessage below is its implementation.
        return this;
    }

    @Override
    protected void preBindView(@Nullable Bundle savedInstanceState) {
        super.preBindView(savedInstanceState);
        // The layout flags let content extend behind the status and navigation bars, and
        // FLAG_FULLSCREEN hides the status bar; they are set in preBindView, before onBindView
        // starts the camera work.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    protected void onBindView(@Nullable Bundle savedInstanceState) {
        super.onBindView(savedInstanceState);
        // Before Android M no runtime permission request is made here; access is checked by opening
        // the camera instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            openCamera();
        } else {
            requestPermission();
        }
    }

    private void openCamera() {
        // The camera handle serves only as a probe: Camera.open(0) throws when the first camera
        // cannot be opened. Any exception, including one from startPreview, shows the
        // camera-denied toast and finishes the activity. The finally block releases the handle in
        // every case.
        Camera camera = null;
        try {
            camera = Camera.open(0);
            getVu().startPreview();
        } catch (Exception e) {
            LogUtil.e("ERROR: Open camera error.");
            CommonTool.showToast(R.string.im_uikit_camera_deny);
            finish();
        } finally {
            if (null != camera) {
                camera.release();
            }
        }
    }

    private void requestPermission() {
        // All four permissions must already be held to start preview at once. Otherwise they are
        // requested with code 2, and the answer arrives in onRequestPermissionsResult.
        if (PermissionUtils.hasSelfPermissions(this, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            getVu().startPreview();
        } else {
            PermissionUtils.requestPermissions(this,new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},2);
        }
    }

    /**
     * 申请权限返回数据
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The code must match the one passed to requestPermissions.
        // An interrupted request gives empty results and is ignored.
        if( requestCode == 2 && grantResults.length > 0){
            // Results are checked in the order requested: index 0 camera, 1 audio, 2 and 3 storage
            // read and write. Indexes 1 to 3 are read whenever the array is non-empty. The first
            // denied group picks the toast, then the activity finishes. For example, with camera
            // granted and audio denied, the audio toast shows and storage is not checked.
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    if(grantResults[2] == PackageManager.PERMISSION_GRANTED  &&
                            grantResults[3] == PackageManager.PERMISSION_GRANTED){
                        getVu().startPreview();
                    }else {
                        showToast(R.string.im_uikit_storage_deny);
                        finish();
                    }
                }else{
                    showToast(R.string.im_uikit_audio_deny);
                    finish();
                }
            }else{
                showToast(R.string.im_uikit_camera_deny);
                finish();
            }
        }
    }

    @Override
    public void sendVideoMessage(VideoItem videoItem) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The VideoItem is stored as a Parcelable under this key, and result code 5 is set with
        // it, so the starting screen receives both in its activity result.
        bundle.putParcelable("im_uikit_video_recorder", videoItem);
        intent.putExtras(bundle);
        setResult(5, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
         // The view decides what back does: only a return of 0 lets the default handling close the
         // activity, and any other value keeps the screen open.
         int code = getVu().onKeyBack();
        if(code == 0) super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A finished recording has its playback resumed through the VideoManager; otherwise any
        // partial recording is discarded and recording restarts.
        if(getVu().isCompleteRecord()){
            getVu().getVideoManager().resume();
        }else{
            getVu().cancelAndRerecord();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While a send is in progress, pause returns early, so the recording is neither paused nor
        // cancelled mid-send.
        if(getVu().isSending()){
            return;
        }
        if(getVu().isCompleteRecord()){
            getVu().getVideoManager().pause();
        }else{
            getVu().cancelAndRerecord();
        }
    }

    @Override
    public void onDestroy() {
        // Playback is stopped before super.onDestroy, while the view is still reachable through
        // getVu().
        getVu().getVideoManager().stopPlay(false);
        super.onDestroy();
    }
}
