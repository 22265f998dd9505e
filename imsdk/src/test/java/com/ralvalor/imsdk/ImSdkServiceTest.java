/*
 * Robolectric tests that run the SDK service against a mock HTTP server. answer serves /im/getmsg
 * pages by startid from the pages map. It serves /im/state replies whose failure lists come from
 * stateFails in order. A semaphore can hold each page back until the test releases it. Helpers
 * start the service, fire a push intent and build message JSON. The tests cover push-driven pulls,
 * a paged sync with sizes 4, 16 and 64, resending a state after code 553, and which net codes get
 * reported.
 */
package com.ralvalor.imsdk;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvalor.imsdk.db.ImSdkDbUtils;
import com.ralvalor.imsdk.db.bean.LocalStateMsgDb;
import com.ralvalor.imsdk.manager.ImSyncManager;
import com.ralvalor.imsdk.manager.msg.MsgManagerHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The running SDK: start, push, paged sync, message states and net state. */
public class ImSdkServiceTest extends SdkTestBase {
    /**
     * An unknown startid gets an empty page, and after that page the tests see no further pull.
     */
    private final Map<String, String> pages = new ConcurrentHashMap<>();   // startid -> messages
    /**
     * Each state request takes the next queued failure list; once the queue is empty, replies
     * carry an empty list.
     */
    private final Queue<String> stateFails = new ConcurrentLinkedQueue<>();
    private ServiceController<ImSdkService> service;
    /**
     * Volatile because the mock server answers on its own thread. tryAcquire waits at most 10
     * seconds, so a missing release slows a test rather than hanging it.
     */
    private volatile Semaphore gate;   // while set, each page waits for a permit

    @Override
    protected MockResponse answer(RecordedRequest request, String path) throws Exception {
        if (path.equals("/im/getmsg")) {
            if (gate != null) {
                gate.tryAcquire(10, TimeUnit.SECONDS);
            }
            String start = body(request).get("startid").getAsString();
            return json("{\"value\":" + pages.getOrDefault(start, "[]") + "}");
        }
        if (path.equals("/im/state")) {
            String fails = stateFails.poll();
            // Echoes the request's flagid back in ext next to the failure list.
            return json("{\"ext\":{\"flagid\":\"" + body(request).get("flagid").getAsString() + "\"},\"value\":"
                    + (fails == null ? "[]" : fails) + "}");
        }
        return null;  // no login: one sync at a time
    }

    @After
    public void destroy() {
        service.destroy();
    }

    private static JsonObject body(RecordedRequest request) {
        return JsonParser.parseString(request.getBody().snapshot().utf8()).getAsJsonObject();
    }

    private static String messages(long... ids) {
        StringBuilder b = new StringBuilder("[");
        for (long i : ids) {
            // Each message gets sender bob, recipient alice, type 1, stat 0, and an sst equal to
            // its id.
            b.append(b.length() > 1 ? "," : "").append("{\"i\":").append(i)
                    .append(",\"f\":\"bob\",\"to\":\"alice\",\"t\":1,\"c\":\"hi\",\"sst\":").append(i).append(",\"stat\":0}");
        }
        return b.append("]").toString();
    }

    private void start() {
        service = Robolectric.buildService(ImSdkService.class).create();
    }

    private void push() {
        // Delivers the push action straight to the running service, as the broadcast path does in
        // the first test.
        service.withIntent(new Intent(ImSdkService.ACTION_TOPIC)).startCommand(0, 1);
    }

    @Test
    public void pushBroadcastReachesServiceAndPulls() throws Exception {
        start();
        // The first pull after start carries the ticket "tick" as a header.
        assertEquals("tick", take("/im/getmsg").getHeader("ticket"));
        quiet();
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.ralvalor.apushsdk").putExtra("topic", "im"));
        shadowOf(Looper.getMainLooper()).idle();
        int started = 0;
        // Drains every service start the broadcast caused, and each must be the topic action
        // carrying the topic "im".
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; started++) {
            assertEquals(ImSdkService.ACTION_TOPIC, i.getAction());
            assertEquals("im", i.getStringExtra("im.topic.param"));
            service.withIntent(i).startCommand(0, started);
        }
        assertEquals(1, started);
        take("/im/getmsg");
        quiet();

        // pushes while a pull runs make one more pull after it, never one beside it
        gate = new Semaphore(0);
        // The first push starts a pull that stays held at the gate, and the second push arrives
        // while it runs.
        push();
        take("/im/getmsg");
        push();
        gate.release();
        take("/im/getmsg");
        push();
        // While the follow-up pull is held, a third push must start no pull of its own beside it.
        for (RecordedRequest r; (r = server.takeRequest(500, TimeUnit.MILLISECONDS)) != null; ) {
            assertNotEquals("/im/getmsg", r.getPath());
        }
        // Two permits: one frees the held pull, and the other lets the pull queued by the third
        // push through at once.
        gate.release(2);
        take("/im/getmsg");
    }

    @Test
    public void syncOverPagesDeliversEachMessageOnceAndKeepsSyncIds() throws Exception {
        // 4: alice's own "received" for 5, handed back by the server; it changes nothing
        String state = "{\"i\":4,\"f\":\"alice\",\"to\":\"bob\",\"t\":10,\"c\":\"5\",\"sst\":4,\"stat\":1}";
        // The first page becomes 6, 5, the state row 4, then 3, because the splice puts the state
        // object between the two arrays.
        pages.put("", messages(6, 5).replace("]", "," + state + ",") + messages(3).substring(1));
        pages.put("3", messages(2, 1));
        start();
        List<String> starts = Arrays.asList("", "3", "1");
        // Within one sync the page size grows from 4 to 16 to 64.
        List<Integer> sizes = Arrays.asList(4, 16, 64);
        for (int i = 0; i < 3; i++) {
            JsonObject pull = body(take("/im/getmsg"));
            assertEquals(starts.get(i), pull.get("startid").getAsString());
            assertEquals((int) sizes.get(i), pull.get("quantity").getAsInt());
        }
        quiet();
        // Five messages reach onChange once each, and the state row adds none.
        assertEquals(5, changes.size());
        assertEquals(5, changes.stream().map(m -> m.getIMMessageId()).distinct().count());
        // max keeps the highest server id seen and last the lowest reached.
        assertEquals(6, ImSdkDbUtils.querySyncId("max"));
        assertEquals(1, ImSdkDbUtils.querySyncId("last"));

        service.destroy();   // process is still 0: a restart pulls from the start down to the end again
        start();
        for (String start : starts) {
            assertEquals(start, body(take("/im/getmsg")).get("startid").getAsString());
        }
        quiet();
        // Still 5 after the restart's full pull, so messages already stored are not reported
        // again.
        assertEquals(5, changes.size());
    }

    @Test
    public void receivedStateIsSentOnNextPullStoredAgainOn553DeletedOnSuccess() throws Exception {
        pages.put("", messages(10));
        stateFails.add("[{\"res\":553,\"stat\":1,\"msgid\":10,\"t\":10,\"to\":\"bob\"}]");
        start();
        take("/im/getmsg");
        // The state for message 10 goes out alongside this second pull.
        take("/im/getmsg");   // the next page's pull sends the state queued for message 10
        JsonObject state = body(take("/im/state"));
        String content = state.getAsJsonObject("params").get("content").getAsString();
        // The content names message 10 and its sender bob as the recipient.
        assertTrue(content, content.contains("\"c\":\"10\"") && content.contains("\"to\":\"bob\""));
        long first = state.get("flagid").getAsLong();
        // The 553 reply makes the SDK store the state again as a new row, so its id differs from
        // the flagid just sent.
        await(() -> {
            List<LocalStateMsgDb> rows = MsgManagerHelper.queryLocalStates();
            return rows.size() == 1 && rows.get(0).getId() != first;
        });
        // The push brings a pull that resends the state. With stateFails now empty, the reply has
        // no failures and the row is deleted.
        push();
        assertTrue(body(take("/im/state")).getAsJsonObject("params").get("content").getAsString().contains("\"c\":\"10\""));
        await(() -> MsgManagerHelper.queryLocalStates().isEmpty());
    }

    @Test
    public void onlyNetCodesThatChangeTheStateAreReported() throws Exception {
        start();
        quiet();
        for (int code : new int[]{40000, 40004, 40004, 40007, 40007}) {
            // Of 40000, 40004, 40004, 40007, 40007, only the first 40004 and the first 40007
            // change the state. 40000 and the repeats are not reported.
            ImSyncManager.getInstance().handlePushConnectResult(code);
        }
        assertEquals(Arrays.asList(40004, 40007), states);
    }
}
