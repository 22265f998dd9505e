/*
 * Tests the back-navigation toolbar of the base view and the audio-focus helper. BackActivity is
 * its own presenter and supplies BackView, whose toolbar type is NAVIGATE_BACK, so ImBaseActivity
 * has a concrete view and presenter to build. The audio test initialises UiKit, then checks that
 * taking focus asks for a transient gain and that giving it back succeeds.
 */
package com.ralvalor.im.uikit;

import android.media.AudioManager;
import android.support.annotation.NonNull;

import com.ralvalor.im.base.frame.Presenter;
import com.ralvalor.im.core.model.account.AccountBean;
import com.ralvalor.im.lib.video.utils.AudioFunctions;
import com.ralvalor.im.uikit.base.ImActivitySuperView;
import com.ralvalor.im.uikit.base.ImBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 作业16：导航栏基础视图和音频焦点
 */
@RunWith(RobolectricTestRunner.class)
public class KitBaseTest {

    /**
     * Public, static and with the default constructor, because ImBaseActivity creates the view
     * with newInstance.
     */
    public static class BackView extends ImActivitySuperView<Presenter> {
        @Override
        protected int getToolbarType() {
            return ToolbarDef.NAVIGATE_BACK;
        }
    }

    public static class BackActivity extends ImBaseActivity<Presenter, BackView> implements Presenter {
        @NonNull
        @Override
        protected Class<? extends BackView> getVuClass() {
            return BackView.class;
        }

        @NonNull
        @Override
        protected Presenter getPresenter() {
            // The activity passes itself as the presenter, so no separate presenter class is
            // needed.
            return this;
        }
    }

    @Test
    public void backIconFinishesScreen() {
        BackActivity activity = Robolectric.buildActivity(BackActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        // Clicking the back image in the toolbar must finish the activity.
        activity.findViewById(R.id.img_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void muteAudioFocusTakesAndGivesBackFocus() {
        AccountBean account = new AccountBean();
        account.setAccount("alice");
        UiKitParams params = new UiKitParams();
        params.setAccountBean(account);
        // UiKit is initialised with the application and an account, and no options, before
        // AudioFunctions is called.
        ImUiKit.getInstance().init(RuntimeEnvironment.getApplication(), params, null);
        AudioManager am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        ShadowAudioManager shadow = shadowOf(am);

        // Taking focus must return true and ask for AUDIOFOCUS_GAIN_TRANSIENT; giving it back must
        // also return true.
        assertTrue(AudioFunctions.muteAudioFocus(true));
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadow.getLastAudioFocusRequest().durationHint);
        assertTrue(AudioFunctions.muteAudioFocus(false));
    }
}
