/*
 * Checks two pieces of SDK plumbing against the shared test base. The logger sends a message to
 * the client's log callback while the client's canLog answer is true, and to the Android log
 * otherwise. MsgParamGen picks a timeout kind, a message id and a ticket option for each request
 * type.
 */
package com.ralvalor.imsdk;

import android.util.Log;

import com.ralvalor.imsdk.constant.internal.HttpApiConstant.IMRequestType;
import com.ralvalor.imsdk.http.config.ImRequestConfig;
import com.ralvalor.imsdk.logger.Logger;
import com.ralvalor.imsdk.manager.msg.MsgParamGen;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoggerConfigTest extends SdkTestBase {

    @Override
    protected MockResponse answer(RecordedRequest request, String path) {
        // No request is served here; the base class turns a null answer into a 404.
        return null;
    }

    @Test
    public void loggerGoesToClientWhenItLogsElseToAndroidLog() {
        // The base class's canLog callback returns this field, so flipping it between the two
        // calls sends the first message to logs and the second to the Android log.
        canLog = true;
        Logger.getLogger().e("to client");
        canLog = false;
        Logger.getLogger().w("to android");
        assertTrue(logs.stream().anyMatch(l -> l.startsWith(Log.ERROR + " XdjaImSdkLog ") && l.endsWith("to client")));
        assertFalse(logs.stream().anyMatch(l -> l.contains("to android")));
        // Robolectric's ShadowLog records what reached android.util.Log, so the warning is looked
        // up there by its tag and its level is checked.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("XdjaImSdkLog").stream()
                .filter(l -> l.msg.endsWith("to android")).findFirst().get();
        assertEquals(Log.WARN, item.type);
    }

    @Test
    public void requestConfigTimeoutsByType() {
        MsgParamGen gen = new MsgParamGen("alice", "card1");
        // For RECALL the second argument becomes the message id as the string "5". The ticket
        // option comes from the base class's getTicket, which returns "tick".
        ImRequestConfig recall = gen.getRequestConfig(IMRequestType.RECALL, 5);
        assertTrue(recall.isSecTimeout());
        assertEquals("5", recall.getMsgId());
        assertEquals("tick", recall.getOptions().get("ticket"));
        assertTrue(gen.getRequestConfig(IMRequestType.NORMAL, 1).isMinTimeout());
        ImRequestConfig pull = gen.getRequestConfig(IMRequestType.PULL, 0);
        assertTrue(pull.isDefaultTimeout());
        assertNull(pull.getMsgId());
    }
}
