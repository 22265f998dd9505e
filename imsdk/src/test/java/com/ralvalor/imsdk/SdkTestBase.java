/*
 * Shared Robolectric base for the SDK tests. Before each test it starts a MockWebServer, points
 * every server setting at it, saves those settings through ImSdkConfigManager and registers itself
 * as the SDK callback, so a test's requests and callbacks all land here. Subclasses answer
 * requests by path through answer. Callbacks append to thread-safe lists that tests poll with
 * await, while take and quiet read the server's request queue. Uncaught exceptions on any thread
 * are collected and fail the test in stopServer.
 */
package com.ralvalor.imsdk;

import com.ralvalor.im.uikit.R;
import com.ralvalor.imsdk.manager.ImSdkCallbackManager;
import com.ralvalor.imsdk.manager.ImSdkConfigManager;
import com.ralvalor.imsdk.manager.callback.ImSdkCallback;
import com.ralvalor.imsdk.model.IMMessage;
import com.ralvalor.imsdk.model.IMSession;
import com.ralvalor.imsdk.security.SignResult;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;

/** MockWebServer as every server, the settings pointing at it, and a recording client. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase implements ImSdkCallback {
    protected final MockWebServer server = new MockWebServer();
    protected final Map<String, String> settings = new HashMap<>();
    /**
     * volatile because SDK threads read it through canLog while the test thread sets it.
     */
    protected volatile boolean canLog;
    /**
     * CopyOnWriteArrayList because callbacks append from SDK threads while the test thread reads
     * and streams these lists.
     */
    protected final List<String> logs = new CopyOnWriteArrayList<>();
    protected final List<Integer> states = new CopyOnWriteArrayList<>();
    protected final List<IMMessage> changes = new CopyOnWriteArrayList<>();
    protected final List<Integer> recalls = new CopyOnWriteArrayList<>();
    protected final List<Map<String, List<String>>> receipts = new CopyOnWriteArrayList<>();
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();   // uncaught on any thread

    /** Answers a request; "404" for what a test doesn't serve. */
    protected abstract MockResponse answer(RecordedRequest request, String path) throws Exception;

    @Before
    public void startServer() throws Exception {
        // A null answer becomes a 404 with an empty JSON body. Checked exceptions are wrapped,
        // since dispatch itself declares none.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    MockResponse r = answer(request, request.getRequestUrl().encodedPath());
                    return r != null ? r : new MockResponse().setResponseCode(404).setBody("{}");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        server.start();
        // The IM, file and mss servers all share one base URL on loopback.
        String base = "http://127.0.0.1:" + server.getPort();
        settings.put("imServer", base);
        settings.put("fileServer", base);
        settings.put("mssServer", base);
        // The key store is given as its raw resource id in string form, and cert holds the
        // password it is opened with.
        settings.put("keyStore", String.valueOf(R.raw.imsdk_keystore));
        settings.put("cert", "imsdk_pass");
        settings.put("fileKeyStore", "-1");
        settings.put("account", "alice");
        settings.put("cardId", "card1");
        settings.put("diff", "0");
        // The settings are saved before the callback is registered; subclasses change them and
        // save again when needed.
        ImSdkConfigManager.getInstance().saveConfig(settings);
        ImSdkCallbackManager.getInstance().setCallback(this);
        // This replaces the default handler for the whole JVM, so an exception escaping any SDK
        // thread is recorded instead of only printed.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void stopServer() throws Exception {
        ImSdkCallbackManager.getInstance().setCallback(null);
        server.shutdown();
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Checked last, so crashes recorded up to the end of shutdown fail the test.
        assertEquals(Collections.emptyList(), crashes);
    }

    protected static MockResponse json(String body) {
        return new MockResponse().setBody(body);
    }

    /** Next request to a path starting with prefix; others are skipped. */
    protected RecordedRequest take(String prefix) throws InterruptedException {
        // Each wait lasts at most 10 s, and a null means no request came in that time. Requests to
        // other paths are consumed and dropped, so a later take can't see them.
        while (true) {
            RecordedRequest r = server.takeRequest(10, TimeUnit.SECONDS);
            if (r == null) {
                throw new AssertionError("no request to " + prefix);
            }
            if (r.getPath().startsWith(prefix)) {
                return r;
            }
        }
    }

    /** Waits until no request came for half a second. */
    protected void quiet() throws InterruptedException {
        // Each 500 ms wait that returns a request starts another wait, so this returns half a
        // second after the last request.
        while (server.takeRequest(500, TimeUnit.MILLISECONDS) != null) {
        }
    }

    protected static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 10 s; an exception thrown by the condition propagates to the
        // test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    @Override
    public String getTicket() {
        // Tests expect "tick" both as the ticket option and as the sign query parameter.
        return "tick";
    }

    @Override
    public SignResult getSign(String type, String fileId) {
        return new SignResult("tick", "1", "alice");
    }

    @Override
    public String getSendMessageParamExt() {
        return null;
    }

    @Override
    public String getNoticeByAccount(String account, String sessionId) {
        // Gives recalled rows a content the tests can compare, such as "alice recalled".
        return account + " recalled";
    }

    @Override
    public boolean canLog() {
        return canLog;
    }

    @Override
    public void log(int level, String tag, String msg, Throwable e) {
        // Stored as "level tag msg", so LoggerConfigTest can match the level prefix and the
        // message suffix.
        logs.add(level + " " + tag + " " + msg);
    }

    @Override
    public void onState(int state, String ticket) {
        states.add(state);
    }

    @Override
    public void onChange(IMSession session, IMMessage message) {
        changes.add(message);
    }

    @Override
    public void onRecall(IMSession session, IMMessage message, int code) {
        recalls.add(code);
    }

    @Override
    public void onReceipts(long id, Map<String, List<String>> map) {
        receipts.add(map);
    }
}
