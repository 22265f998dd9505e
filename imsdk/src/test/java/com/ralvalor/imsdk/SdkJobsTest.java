/*
 * Drives message jobs end to end inside an ImSdkService built by Robolectric. Each test saves rows
 * with MsgManagerHelper or ImSdkDbUtils and starts a send, recall, remind or receipt job through
 * ImSyncManager or ImMssManager. It then checks the HTTP request the MockWebServer recorded, along
 * with the database rows and callbacks that follow. Replies are kept per path in a map that answer
 * reads, so a test changes the server's behaviour partway through by replacing an entry. Jobs run
 * on other threads, so assertions wait with await and take, and quiet drains leftover requests.
 */
package com.ralvalor.imsdk;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvalor.imsdk.db.ImSdkDbUtils;
import com.ralvalor.imsdk.db.bean.MsgEntryDb;
import com.ralvalor.imsdk.db.helper.OptHelper;
import com.ralvalor.imsdk.db.helper.OptType;
import com.ralvalor.imsdk.http.bean.MsgBean;
import com.ralvalor.imsdk.manager.ImMssManager;
import com.ralvalor.imsdk.manager.ImSdkConfigManager;
import com.ralvalor.imsdk.manager.ImSyncManager;
import com.ralvalor.imsdk.manager.msg.MsgManagerHelper;
import com.ralvalor.imsdk.model.IMMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Sending, recall, remind, login time and group receipts through ImSyncManager and ImMssManager. */
public class SdkJobsTest extends SdkTestBase {
    /**
     * One hour in milliseconds; the default login reply puts the server clock this far ahead so
     * the stored difference can be checked.
     */
    private static final long HOUR = 3600000;
    private final Map<String, String> replies = new ConcurrentHashMap<>();   // path -> body, %s = flagid
    private ServiceController<ImSdkService> service;

    @Override
    protected MockResponse answer(RecordedRequest request, String path) {
        // Login gets a default reply unless a test stored one, so each service start gets a server
        // time. The default is built when the request arrives, from the current clock plus HOUR.
        if (path.equals("/im/login")) {   // server time one hour ahead
            return json(replies.getOrDefault(path, "{\"value\":{\"sst\":" + (System.currentTimeMillis() + HOUR) + "}}"));
        }
        // getmsg always answers with an empty list, so pulls started by the service add no rows.
        // Any other path missing from replies returns null, which the base class turns into a 404.
        // A %s in a stored reply is filled with the request's flagid; for example, flagid 12 turns
        // "flagid":"%s" into "flagid":"12".
        String reply = path.equals("/im/getmsg") ? "{\"value\":[]}" : replies.get(path);
        return reply == null ? null : json(String.format(reply, body(request).has("flagid")
                ? body(request).get("flagid").getAsString() : ""));
    }

    @Before
    public void start() throws Exception {
        // Creating the service leads to a login request, as the login test shows; quiet waits
        // until the startup requests stop, so each test sees only its own traffic.
        service = Robolectric.buildService(ImSdkService.class).create();
        quiet();
    }

    @After
    public void destroy() {
        // Pairs with each create, including the one loginServerTimeSetsDiff makes again after
        // destroying the first service.
        service.destroy();
    }

    @Test
    public void sendTextMarksSentWithServerIdOrFailedWithCode() throws Exception {
        // The reply echoes the request's flagid back in ext and carries 77 in valueLong, which the
        // test expects as the row's server id.
        replies.put("/im/sendmsg", "{\"valueLong\":\"77\",\"ext\":{\"flagid\":\"%s\"}}");
        long id = send(MsgBean.TYPE_TEXT, "hello");
        JsonObject request = body(take("/im/sendmsg"));
        // The flagid sent is the local row id returned by saveSendMessage.
        assertEquals(String.valueOf(id), request.get("flagid").getAsString());
        assertEquals("card1", request.getAsJsonObject("msg").get("fi").getAsString());
        // The row is read only after onChange has fired, so the reply has been handled by then.
        await(() -> changes.size() == 1);
        assertEquals(77, row(id).getServer_id());
        assertEquals(IMMessage.STATE_SENT, changes.get(0).getState());

        // A reply with a code and no valueLong marks the second row failed and stores 553 as its
        // fail code.
        replies.put("/im/sendmsg", "{\"code\":553,\"ext\":{\"flagid\":\"%s\"}}");
        long failed = send(MsgBean.TYPE_TEXT, "again");
        await(() -> changes.size() == 2);
        assertEquals(failed, changes.get(1).getIMMessageId());
        assertEquals(IMMessage.STATE_FAIL, row(failed).getState());
        assertEquals(553, row(failed).getFail_code());
    }

    @Test
    public void recallMarksRecalledWithNoticeOrReportsFailure() throws Exception {
        // sent(77) gives a local row already marked sent with server id 77, which the recall
        // content "77" refers to.
        long id = sent(77);
        replies.put("/im/sendmsg", "{\"ext\":{\"flagid\":\"%s\"}}");
        ImSyncManager.getInstance().sendRecall(bean(MsgBean.TYPE_RECALL, "77"), id);
        // A recall reply without a code ends in onRecall with -100. The row becomes recalled, and
        // its content becomes the notice from getNoticeByAccount, "alice recalled".
        await(() -> recalls.equals(Collections.singletonList(-100)));
        assertEquals(IMMessage.STATE_RECALLED, row(id).getState());
        assertEquals("alice recalled", row(id).getContent());

        // With code 404 the second recall reports -102, so recalls then holds both codes in order.
        replies.put("/im/sendmsg", "{\"code\":404}");
        ImSyncManager.getInstance().sendRecall(bean(MsgBean.TYPE_RECALL, "77"), id);
        await(() -> recalls.equals(Arrays.asList(-100, -102)));
    }

    @Test
    public void remindSavesServerIdOnAttRowOrDeletesIt() throws Exception {
        long msg = sent(77);
        // The att row refers to server id 77, the message sent above; its local id is what
        // sendRemind is given.
        long att = ImSdkDbUtils.saveAttention(0, 77, 1, "alice", "bob", 0);
        replies.put("/im/remind", "{\"valueLong\":\"88\",\"ext\":{\"flagid\":\"%s\"}}");
        ImSyncManager.getInstance().sendRemind(bean(MsgBean.TYPE_REMIND, "{\"serverId\":77}"), att);
        // The remind request carries the target's server id, taken from the serverId in the bean's
        // content JSON.
        assertEquals(77, body(take("/im/remind")).get("msgid").getAsLong());
        // On success the att row can be found by server id 88 from valueLong, and the message it
        // refers to is reported through onChange.
        await(() -> ImSdkDbUtils.queryIdByServerId(OptHelper.getIns().getAttQuery(88)) == 88);
        await(() -> changes.stream().anyMatch(m -> m.getIMMessageId() == msg));

        long failed = ImSdkDbUtils.saveAttention(0, 77, 2, "alice", "bob", 0);
        // A reply with code 1 fails the remind; afterwards a query for that att id finds no
        // message entry.
        replies.put("/im/remind", "{\"code\":1}");
        ImSyncManager.getInstance().sendRemind(bean(MsgBean.TYPE_REMIND, "{\"serverId\":77}"), failed);
        await(() -> ImSdkDbUtils.queryMessage(OptHelper.getIns().getAMAQuery(failed), OptType.MQuery.NO)
                .getMsgEntryDb() == null);
    }

    @Test
    public void loginServerTimeSetsDiff() throws Exception {
        // The default login reply is an hour ahead, so the stored difference settles near HOUR,
        // with a minute of slack for the time between reply and check. getCurrentMillis is
        // expected to equal the local clock plus that difference.
        await(() -> Math.abs(ImSdkConfigManager.getInstance().getDiff() - HOUR) < 60000);
        assertTrue(Math.abs(ImSdkConfigManager.getInstance().getCurrentMillis() - System.currentTimeMillis() - HOUR) < 60000);

        // a reply without a value sets no time
        service.destroy();
        replies.put("/im/login", "{}");
        // The difference is set to 0 and saved before the service restarts, so a 0 read afterwards
        // shows the empty reply set nothing.
        settings.put("diff", "0");
        ImSdkConfigManager.getInstance().saveConfig(settings);
        service = Robolectric.buildService(ImSdkService.class).create();
        // take waits for the new service's login, and quiet gives its handling time to finish
        // before the difference is read.
        take("/im/login");
        quiet();
        assertEquals(0, ImSdkConfigManager.getInstance().getDiff());
    }

    @Test
    public void groupReceiptsReadUpdateAndBatchWithResend() throws Exception {
        // Stores a group row in session g1 from the account itself; its local id is what
        // getReceiptList and the receipt callback use.
        long mine = group(90, "alice", 0);
        replies.put("/mss/read", "{\"value\":{\"bob\":3,\"carol\":0}}");
        // Nothing is stored yet, so the first call returns an empty map while it asks /mss/read
        // for the group id and server message id.
        assertTrue(ImMssManager.getInstance().getReceiptList(mine).isEmpty());
        JsonObject read = body(take("/mss/read"));
        assertEquals("g1", read.get("groupid").getAsString());
        assertEquals("90", read.get("messageid").getAsString());
        // In the reply, bob with 3 is expected under read and carol with 0 under unread, and
        // onReceipts reports that map once.
        await(() -> receipts.size() == 1);
        Map<String, List<String>> stored = ImMssManager.getInstance().getReceiptList(mine);
        assertEquals(Collections.singletonList("bob"), stored.get("read"));
        assertEquals(Collections.singletonList("carol"), stored.get("unread"));
        // A second onReceipts follows the second getReceiptList call, with carol still unread.
        await(() -> receipts.size() == 2);
        assertEquals(Collections.singletonList("carol"), receipts.get(1).get("unread"));

        // A row from bob with received 1, so alice marks another member's message as read.
        long theirs = group(91, "bob", 1);
        replies.put("/mss/batch", "{}");
        // The batch body carries the account and a keys string; the test only checks that keys
        // contains messageid 91.
        ImMssManager.getInstance().changeGroupRead("alice", Collections.singletonList(theirs));
        JsonObject batch = body(take("/mss/batch"));
        assertEquals("alice", batch.get("accountid").getAsString());
        assertTrue(batch.get("keys").getAsString().contains("\"messageid\":\"91\""));
        // Once the batch reply arrives, the pending group states are removed.
        await(() -> ImSdkDbUtils.queryGroupStates().isEmpty());

        replies.remove("/mss/batch");   // the post fails: its row stays for the next pull
        ImMssManager.getInstance().changeGroupRead("alice", Collections.singletonList(theirs));
        take("/mss/batch");
        quiet();
        assertEquals(1, ImSdkDbUtils.queryGroupStates().size());
        replies.put("/mss/batch", "{}");
        // Sending ACTION_TOPIC to the service leads to another batch post of the leftover state;
        // after that succeeds, the table empties.
        service.withIntent(new Intent(ImSdkService.ACTION_TOPIC)).startCommand(0, 1);
        take("/mss/batch");
        await(() -> ImSdkDbUtils.queryGroupStates().isEmpty());
    }

    /**
     * An empty body yields an empty JsonObject, so answer can call has on requests that carry no
     * body.
     */
    private static JsonObject body(RecordedRequest request) {
        String text = request.getBody().snapshot().utf8();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Builds a bean from alice to bob with the given type and content.
     */
    private static MsgBean bean(int type, String content) {
        MsgBean bean = new MsgBean();
        bean.setF("alice");
        bean.setTo("bob");
        bean.setT(type);
        bean.setC(content);
        return bean;
    }

    /**
     * The row is saved first, so its id exists and is sent as the flagid when sendText posts it.
     */
    private long send(int type, String content) {
        MsgBean bean = bean(type, content);
        long id = MsgManagerHelper.saveSendMessage(bean);
        ImSyncManager.getInstance().sendText(bean, id);
        return id;
    }

    /** A text already sent, with its server id. */
    private long sent(long serverId) {
        // The row is marked sent directly through MsgManagerHelper, so no request reaches the
        // server.
        long id = MsgManagerHelper.saveSendMessage(bean(MsgBean.TYPE_TEXT, "hi"));
        MsgManagerHelper.sendTextSuccess(String.valueOf(id), String.valueOf(serverId));
        return id;
    }

    /**
     * Writes a text row for group g1 straight into the database; the test passes received 0 for
     * the account's own row and 1 for bob's.
     */
    private static long group(long serverId, String from, int received) {
        MsgEntryDb entry = new MsgEntryDb();
        entry.setServer_id(serverId);
        entry.setSession_flag("g1");
        entry.setMsg_from(from);
        entry.setMsg_type(MsgBean.TYPE_TEXT);
        entry.setContent("hi");
        entry.setReceived(received);
        return ImSdkDbUtils.saveMessage(entry, 2);
    }

    /**
     * Reads one message row by its local id.
     */
    private static MsgEntryDb row(long id) {
        return ImSdkDbUtils.queryMessage(OptHelper.getIns().getAMQuery(id), OptType.MQuery.NO).getMsgEntryDb();
    }
}
