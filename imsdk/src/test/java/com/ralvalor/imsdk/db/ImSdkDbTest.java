/*
 * Runs MsgManagerHelper and ImSdkDbUtils against a real Robolectric database, opened for alice
 * before each test and closed after it. One test walks the sync-id rows through init, update and
 * process-id changes, reading the pull end point back through querySyncAccord. The others feed
 * lists of MsgBean through receiveMessages, often twice to show that a repeated pull changes
 * nothing, then check message, session, local-state, att_msg and deleted_msg rows.
 */
package com.ralvalor.imsdk.db;

import com.google.gson.Gson;
import com.ralvalor.imsdk.db.bean.LocalStateMsgDb;
import com.ralvalor.imsdk.db.bean.MsgEntryDb;
import com.ralvalor.imsdk.db.bean.SessionEntryDb;
import com.ralvalor.imsdk.db.helper.DelArgs;
import com.ralvalor.imsdk.db.helper.OptHelper;
import com.ralvalor.imsdk.db.helper.OptType;
import com.ralvalor.imsdk.db.helper.QueryArgs;
import com.ralvalor.imsdk.db.wrapper.SessionWrapper;
import com.ralvalor.imsdk.http.bean.MsgBean;
import com.ralvalor.imsdk.http.bean.StateBean;
import com.ralvalor.imsdk.manager.ImSdkConfigManager;
import com.ralvalor.imsdk.manager.msg.MsgManagerHelper;
import com.ralvalor.imsdk.manager.msg.PullAccord;
import com.ralvalor.imsdk.model.IMMessage;
import com.ralvalor.imsdk.util.ToolUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Sync ids, the receive path and the att_msg triggers on a real database. */
@RunWith(RobolectricTestRunner.class)
public class ImSdkDbTest {

    @Before
    public void open() {
        ImSdkDbUtils.init(RuntimeEnvironment.getApplication(), "alice");
    }

    @After
    public void close() {
        ImSdkDbUtils.close();
    }

    @Test
    public void syncEndPointsFollowProcessStateAndFormat() {
        MsgManagerHelper.initSyncDb();
        // Right after the first init, the end point reads 0.
        assertEquals(0, endPoint());

        PullAccord pulled = new PullAccord();
        pulled.setMaxId(120);
        pulled.setLastId(100);
        pulled.setEndId(80);
        MsgManagerHelper.updateSyncDb(pulled, true);
        MsgManagerHelper.updateProcessId(100);
        // With the process id at 100, equal to the last id, the end point is the max id, 120; with
        // the process id at 90, below it, the end point drops to the last id, 100.
        assertEquals(120, endPoint());
        MsgManagerHelper.updateProcessId(90);
        assertEquals(100, endPoint());

        MsgManagerHelper.initSyncDb();   // the next start keeps the stored ids
        assertEquals(100, endPoint());

        MsgManagerHelper.updateSyncDb(pulled, false);   // new format: the stored end
        assertEquals(80, endPoint());
        // a store without an "end" row is old: a failed sync restarts from max
        ImSdkDbUtils.delete(new DelArgs("DELETE FROM sync_id WHERE SYNC_KEY = ?", "end"));
        // Deleting the row leaves only the max id to go on, so 120 comes back.
        assertEquals(120, endPoint());
    }

    @Test
    public void receiveStoresAppliesStatesAndQueuesReceivedState() {
        // The account's own text gets server id 200, so the two state messages with content "200"
        // refer to it.
        long mine = MsgManagerHelper.saveSendMessage(msg(0, "alice", "bob", MsgBean.TYPE_TEXT, "hi"));
        MsgManagerHelper.sendTextSuccess(String.valueOf(mine), "200");

        MsgBean read = msg(202, "bob", "alice", MsgBean.TYPE_STATE, "200");
        read.setStat(MsgBean.STAT_READ);
        MsgBean received = msg(203, "bob", "alice", MsgBean.TYPE_STATE, "200");
        received.setStat(MsgBean.STAT_RECEIVED);
        MsgBean theirs = msg(201, "bob", "alice", MsgBean.TYPE_TEXT, "hello");
        theirs.setSst(System.currentTimeMillis() + 60000);
        // The text from bob comes first in the page, before the read and received states for row
        // 200.
        List<MsgBean> page = Arrays.asList(theirs, read, received);
        MsgManagerHelper.receiveMessages(page, "alice");
        MsgManagerHelper.receiveMessages(page, "alice");   // pulled again

        assertEquals(IMMessage.STATE_READ, row(mine).getState());   // a later "received" doesn't lower it
        long id = ImSdkDbUtils.queryIdByServerId(OptHelper.getIns().getIdByServerId("201"));
        // The incoming text is found by its server id 201, and receiving it leaves it at
        // STATE_RECEIVED.
        assertEquals(IMMessage.STATE_RECEIVED, row(id).getState());
        SessionWrapper session = ImSdkDbUtils.querySession(OptHelper.getIns().getSMQuery("bob"), OptType.SQuery.HAVE);
        // Although the page arrived twice, the bob session's reminded value is 1 and its last
        // message is the 201 row.
        assertEquals(1, session.getSessionEntryDb().getReminded());
        assertEquals(id, session.getLastMessage().getMsgEntryDb().getId());

        // Only one local state is queued for the double pull. Its content is a JSON array of
        // StateBean, and the first entry has stat RECEIVED, content "201", to bob and from alice.
        List<LocalStateMsgDb> states = MsgManagerHelper.queryLocalStates();
        assertEquals(1, states.size());
        StateBean state = new Gson().fromJson(states.get(0).getContent(), StateBean[].class)[0];
        assertEquals(MsgBean.STAT_RECEIVED, state.getStat());
        assertEquals("201", state.getC());
        assertEquals(MsgBean.TYPE_STATE, state.getT());
        assertEquals("bob", state.getTo());
        assertEquals("alice", state.getF());
    }

    @Test
    public void sendReplyAfterAPulledCopyLeavesOneSentRowFromTheAccount() {
        // The account is set here, so a bean saved with a null sender can be checked to come out
        // as from alice.
        ImSdkConfigManager.getInstance().saveConfig(Collections.singletonMap("account", "alice"));
        long sending = MsgManagerHelper.saveSendMessage(msg(0, null, "bob", MsgBean.TYPE_TEXT, "hi again"));
        // The server's copy of the same message, id 204 from alice, is received before the send
        // succeeds.
        MsgManagerHelper.receiveMessages(Arrays.asList(msg(204, "alice", "bob", MsgBean.TYPE_TEXT, "hi again")), "alice");
        MsgManagerHelper.sendTextSuccess(String.valueOf(sending), "204");

        // COUNT(*) is read through queryIdByServerId. The table holds one row, and it keeps the
        // local id, the sent state and the sender alice.
        assertEquals(1, ImSdkDbUtils.queryIdByServerId(new QueryArgs("SELECT COUNT(*) FROM msg_entry")));
        assertEquals(sending, ImSdkDbUtils.queryIdByServerId(OptHelper.getIns().getIdByServerId("204")));
        assertEquals(IMMessage.STATE_SENT, row(sending).getState());
        assertEquals("alice", row(sending).getMsg_from());
    }

    @Test
    public void remindTriggersCountUpMarkTheMessageAndRecordDeletes() {
        // The remind names server message 300 in group g1 in its content and carries 20 for
        // setSst, which later shows as the session's last time.
        MsgBean remind = msg(301, "bob", "g1", MsgBean.TYPE_REMIND, "{\"serverId\":300}");
        remind.setSst(20);
        MsgManagerHelper.receiveMessages(Arrays.asList(msg(300, "bob", "g1", MsgBean.TYPE_TEXT, "hi all"), remind), "alice");
        MsgManagerHelper.receiveMessages(Arrays.asList(remind), "alice");   // pulled again

        long id = ImSdkDbUtils.queryIdByServerId(OptHelper.getIns().getIdByServerId("300"));
        // The 300 row's extra state is 1 even though the remind came twice.
        assertEquals(1, row(id).getExtra_state());
        SessionWrapper resident = ImSdkDbUtils.querySession(OptHelper.getIns().getSMQuery(ToolUtils.getResidentTag()),
                OptType.SQuery.HAVE);
        SessionEntryDb entry = resident.getSessionEntryDb();
        // The resident session counts the remind once, takes its last time of 20 from the remind,
        // and has the 300 row as its last message.
        assertEquals(1, entry.getReminded());
        assertEquals(20, entry.getLast_time());
        assertEquals(id, resident.getLastMessage().getMsgEntryDb().getId());

        // The att row is found by the remind's server id 301. Deleting it leaves a deleted_msg
        // row, keyed by the att id, that holds server id 300.
        long att = ImSdkDbUtils.queryIdByServerId(new QueryArgs("SELECT _id FROM att_msg WHERE ATT_SERVER_ID = ?", 301));
        ImSdkDbUtils.delete(OptHelper.getIns().getAttDel(att));
        assertEquals(300, ImSdkDbUtils.queryIdByServerId(
                new QueryArgs("SELECT SERVER_ID FROM deleted_msg WHERE MSG_ID = ?", att)));
    }

    private static long endPoint() {
        PullAccord accord = new PullAccord();
        // querySyncAccord fills the accord that is passed in; only its end id is returned.
        MsgManagerHelper.querySyncAccord(accord);
        return accord.getEndId();
    }

    private static MsgBean msg(long id, String from, String to, int type, String content) {
        MsgBean bean = new MsgBean();
        bean.setI(id);
        bean.setF(from);
        bean.setTo(to);
        bean.setT(type);
        bean.setC(content);
        return bean;
    }

    /**
     * Reads one message row by its local id.
     */
    private static MsgEntryDb row(long id) {
        return ImSdkDbUtils.queryMessage(OptHelper.getIns().getAMQuery(id), OptType.MQuery.NO).getMsgEntryDb();
    }
}
