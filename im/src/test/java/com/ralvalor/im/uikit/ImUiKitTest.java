/*
 * Tests for the UiKit client: init and release of the SDK service, callbacks for received messages
 * and account changes, per-session settings, cache clearing, and the chat and settings intents.
 * setUp initialises with platform type "0" and registers three callbacks that append text to
 * events. Each test then checks both which callbacks fired and their order by comparing
 * events.toString(). receive pushes a session change with one message through the SDK callback
 * manager.
 */
package com.ralvalor.im.uikit;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.ralvalor.im.core.model.account.AccountAction;
import com.ralvalor.im.core.model.account.AccountBean;
import com.ralvalor.im.core.model.param.SessionParam;
import com.ralvalor.imsdk.ImSdkService;
import com.ralvalor.imsdk.manager.ImSdkCallbackManager;
import com.ralvalor.imsdk.manager.ImSdkConfigManager;
import com.ralvalor.imsdk.model.IMMessage;
import com.ralvalor.imsdk.model.IMSession;
import com.ralvalor.imsdk.security.SignResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 作业13/15：UiKit客户端和聊天、设置的Intent
 */
@RunWith(RobolectricTestRunner.class)
public class ImUiKitTest {

    private Application app;
    private ShadowApplication shadowApp;
    /**
     * Every callback invocation in call order; the tests compare it as one string, so both content
     * and order are checked.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // Platform type "0" makes chat intents use ACTION_CHAT_DEF until intentParamStartsIntents
        // calls init again with "1".
        init("0");
        ImUiKit kit = ImUiKit.getInstance();
        kit.registerAccountCallback((userId, action) -> events.add("account " + userId + " " + action));
        kit.registerUnReadMessageCallback((id, type, count) -> events.add("unread " + id + " " + type + " " + count));
        kit.registerNotificationCallback((id, type) -> events.add("notify " + id + " " + type));
    }

    /**
     * The account, card id and ticket set here are the values the first test expects to find in
     * the SDK config and callback managers.
     */
    private void init(String platformType) {
        AccountBean account = new AccountBean();
        account.setAccount("alice");
        account.setCardId("card1");
        account.setTicket("ticket1");
        UiKitParams params = new UiKitParams();
        params.setAccountBean(account);
        UiKitOptions options = new UiKitOptions();
        options.setPlatformType(platformType);
        ImUiKit.getInstance().init(app, params, options);
    }

    /**
     * Only the sender and state change between calls. The session's id and the numbers 1 and 2 are
     * what the unread and notify callbacks report, as the expected strings show.
     */
    private static void receive(String from, int state) {
        ImSdkCallbackManager.getInstance().callChange(new IMSession(1, "bob", 1, 2, 0, null),
                new IMMessage(7, from, state, 0, 0, null));
    }

    @Test
    public void initStartsServiceAndReportsReceivedMessages() {
        // init must have started the SDK service; getNextStartedService takes that intent off the
        // shadow's queue.
        assertEquals(ImSdkService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals("alice", ImSdkConfigManager.getInstance().getAccount());
        assertEquals("card1", ImSdkConfigManager.getInstance().getCardId());
        assertEquals("ticket1", ImSdkCallbackManager.getInstance().getTicket());
        // The sign result returns the ticket as the sign and the account as the user id.
        SignResult sign = ImSdkCallbackManager.getInstance().getSign("upload", "f1");
        assertEquals("ticket1", sign.getSign());
        assertEquals("alice", sign.getUserId());

        // Only the message received from the peer fires unread and notify; the sent message from
        // the account itself adds no event, so three entries are expected with the account change.
        receive("bob", IMMessage.STATE_RECEIVED);
        receive("alice", IMMessage.STATE_SENT);
        ImUiKit.getInstance().notifyAccountChanged("alice", AccountAction.UPDATE);
        assertEquals("[unread bob 1 2, notify bob 1, account alice UPDATE]", events.toString());

        // release must stop the same service that init started.
        ImUiKit.getInstance().release(0);
        assertEquals(ImSdkService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void sessionSettingsAndNoDisturb() {
        ImUiKit kit = ImUiKit.getInstance();
        // Settings are kept per session id and type: the same id with type 2 keeps no-disturb
        // false.
        kit.setNoDisturbMode("bob", 1, true);
        kit.setSessionTop("bob", 1, true);
        SessionParam param = kit.getSessionParam("bob", 1);
        assertTrue(param.isNoDisturb());
        assertTrue(param.isTop());
        assertFalse(param.isReceiveMode());
        assertFalse(kit.getSessionParam("bob", 2).isNoDisturb());

        // With no-disturb on, a received message still reports unread but fires no notify event.
        receive("bob", IMMessage.STATE_RECEIVED);
        assertEquals("[unread bob 1 2]", events.toString());
    }

    @Test
    public void clearAllCacheDataDeletesCachedFiles() throws Exception {
        // A file created in the UiKit cache directory must be gone after clearAllCacheData.
        File file = new File(ImUiKit.getInstance().getCacheDir(), "v.mp4");
        assertTrue(file.createNewFile());
        ImUiKit.getInstance().clearAllCacheData();
        assertFalse(file.exists());
    }

    @Test
    public void intentParamStartsIntents() {
        // A plain Activity serves as the caller, and its shadow records each started intent in
        // order.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        IntentParam.startChatActivity(activity, "bob", IntentParam.SESSION_TYPE_P2P);
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(IntentParam.ACTION_CHAT_DEF, intent.getAction());
        Bundle chat = intent.getBundleExtra(IntentParam.PARAM_CHAT);
        assertEquals("bob", chat.getString(IntentParam.PARAM_SESSION_ID));
        assertEquals(IntentParam.SESSION_TYPE_P2P, chat.getInt(IntentParam.PARAM_SESSION_TYPE));

        // Initialising again with platform type "1" switches later chat intents to ACTION_CHAT.
        init("1");
        IntentParam.startChatActivity(activity, "g1", IntentParam.SESSION_TYPE_P2G);
        assertEquals(IntentParam.ACTION_CHAT, shadow.getNextStartedActivity().getAction());

        Bundle bundle = new Bundle();
        // A caller-supplied empty bundle is passed through unchanged as the chat extra.
        IntentParam.startChatActivity(activity, bundle);
        intent = shadow.getNextStartedActivity();
        assertEquals(IntentParam.ACTION_CHAT, intent.getAction());
        assertTrue(intent.getBundleExtra(IntentParam.PARAM_CHAT).isEmpty());

        // The settings intent carries the account in its own bundle and targets this app's
        // package.
        IntentParam.startSettingActivity(activity, "bob");
        intent = shadow.getNextStartedActivity();
        assertEquals(IntentParam.ACTION_USER_DETAIL, intent.getAction());
        assertEquals("bob", intent.getBundleExtra(IntentParam.PARAM_SETTING).getString(IntentParam.PARAM_ACCOUNT));
        assertEquals(activity.getPackageName(), intent.getPackage());
    }
}
