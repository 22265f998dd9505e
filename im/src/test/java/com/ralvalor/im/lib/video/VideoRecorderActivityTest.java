/*
 * Robolectric tests for the video recording screen. They cover the toast and finish on a denied
 * permission, recording then sending the result item, and back presses while a recording is being
 * reviewed. setUp initialises the UiKit singleton with an account before each test. The record
 * helper starts and stops recording through the shadow camera, recorder and media player.
 */
package com.ralvalor.im.lib.video;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;

import com.ralvalor.im.core.model.account.AccountBean;
import com.ralvalor.im.lib.video.bean.VideoItem;
import com.ralvalor.im.lib.video.manager.VideoManager;
import com.ralvalor.im.lib.video.ui.activity.VideoRecorderActivity;
import com.ralvalor.im.uikit.ImUiKit;
import com.ralvalor.im.uikit.R;
import com.ralvalor.im.uikit.UiKitParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 作业14：小视频录制界面（相机、录制和播放由Robolectric的shadow提供）
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRecorderActivityTest {

    /**
     * The order matters: each row of results in the denial test matches these four permissions
     * index by index, so index 3 is the write-storage result.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Application app;

    @Before
    public void setUp() {
        // The UiKit singleton must be initialised with an account before any activity is built;
        // options are null here.
        app = RuntimeEnvironment.getApplication();
        AccountBean account = new AccountBean();
        account.setAccount("alice");
        UiKitParams params = new UiKitParams();
        params.setAccountBean(account);
        ImUiKit.getInstance().init(app, params, null);
    }

    @Test
    public void deniedPermissionToastsAndFinishes() {
        // Each row denies exactly one permission: camera, audio, then write storage. The entry at
        // the same index in toasts is the message expected for that row.
        int[][] results = {{PERMISSION_DENIED, PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED},
                {PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED, PERMISSION_GRANTED},
                {PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_DENIED}};
        int[] toasts = {R.string.im_uikit_camera_deny, R.string.im_uikit_audio_deny, R.string.im_uikit_storage_deny};
        for (int i = 0; i < toasts.length; i++) {
            // A fresh activity is built on each pass because the one before it is finishing.
            VideoRecorderActivity activity = Robolectric.buildActivity(VideoRecorderActivity.class).setup().get();
            assertFalse(activity.isFinishing());
            // Request code 2 is the code the activity uses when it asks for permissions, as the
            // check under Android M below confirms.
            activity.onRequestPermissionsResult(2, PERMISSIONS, results[i]);
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
        }

        // Android M asks for them at run time
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to M so that setup asks for permissions at run time. The finally block
        // restores the old value so later tests are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            VideoRecorderActivity activity = Robolectric.buildActivity(VideoRecorderActivity.class).setup().get();
            assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * 录制到停止，返回录制的文件路径（文件写入3个字节，播放时长3秒）
     */
    private String record(VideoRecorderActivity activity) throws Exception {
        VideoManager manager = activity.getVu().getVideoManager();
        // camera and recorder are private fields of the video manager, read by reflection so their
        // shadows can be checked.
        Camera camera = ReflectionHelpers.getField(manager, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        // The same button starts and stops recording, so this first click must leave the recorder
        // in the recording state.
        activity.findViewById(R.id.tv_record).performClick();
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(manager, "recorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        String path = recorder.getOutputPath();
        // Writing 3 bytes and registering 3000 ms of media info for the output path fixes what the
        // sent item must report: size 3 and duration 3000.
        Files.write(new File(path).toPath(), new byte[]{1, 2, 3});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The second click stops recording, after which the view must report a complete recording.
        activity.findViewById(R.id.tv_record).performClick();
        assertTrue(activity.getVu().isCompleteRecord());
        return path;
    }

    @Test
    public void recordStopSendReturnsItem() throws Exception {
        // All four permissions are granted up front, so the preview is already running when record
        // checks the camera.
        shadowOf(app).grantPermissions(PERMISSIONS);
        VideoRecorderActivity activity = Robolectric.buildActivity(VideoRecorderActivity.class).setup().get();
        String path = record(activity);
        activity.findViewById(R.id.tv_send).performClick();

        assertTrue(activity.isFinishing());
        // Result code 5 and the extra key are what the activity sets when sending. The item must
        // carry the path, duration and size prepared in record.
        assertEquals(5, shadowOf(activity).getResultCode());
        VideoItem item = shadowOf(activity).getResultIntent().getParcelableExtra("im_uikit_video_recorder");
        assertEquals(path, item.getPath());
        assertEquals(3000, item.getDuration());
        assertEquals(3, item.getSize());
    }

    @Test
    public void pauseOnceBackWhileReviewingRerecordsElseCloses() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // A one-element array lets the lambda below change the counter.
        final int[] paused = {0};
        // A dynamic proxy implements the lifecycle callback interface and counts only
        // onActivityPaused calls; every other callback returns null.
        app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{Application.ActivityLifecycleCallbacks.class},
                (proxy, method, args) -> method.getName().equals("onActivityPaused") ? paused[0]++ : null));
        ActivityController<VideoRecorderActivity> controller = Robolectric.buildActivity(VideoRecorderActivity.class).setup();
        VideoRecorderActivity activity = controller.get();
        // A pause and resume before recording must be delivered once and must leave the screen
        // able to record.
        controller.pause().resume();
        assertEquals(1, paused[0]);
        String path = record(activity);
        // A pause and resume after recording must keep the completed state.
        controller.pause().resume();
        assertEquals(2, paused[0]);
        assertTrue(activity.getVu().isCompleteRecord());

        // The first back press while reviewing throws the recording away: the screen stays open,
        // the complete flag clears, the file is deleted and the preview runs again.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertFalse(activity.getVu().isCompleteRecord());
        assertFalse(new File(path).exists());
        Camera camera = ReflectionHelpers.getField(activity.getVu().getVideoManager(), "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        // With nothing left to review, the second back press closes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
