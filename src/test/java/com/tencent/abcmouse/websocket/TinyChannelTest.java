/*
 * Tests that a request with an unknown command comes back through the listener's onError. Before
 * each test a StubServer is started, a TinyChannel is opened to a fixed wss URL, and setup waits
 * until the channel reports connected; the channel is closed after each test. The test sends a
 * WUP-encoded body and waits until the Answer listener records a callback. It then checks the
 * sequence number, the gateway's error code and that no response body arrived.
 */
package com.tencent.abcmouse.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import NS_ABCMOUSE_PROTOCOL.JsonReq;

import android.app.Application;
import android.os.Looper;

import com.qq.jce.wup.UniAttribute;
import com.tencent.tiny.TinyChannel;
import com.tencent.tiny.TinyReqListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.server.StubServer;
import stubs.server.TinyGateway;

/** The app's channel (TinyChannel, its native half replaced) against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TinyChannelTest {
    private static final String URL = "wss://online.socket.example/ws/socket.io";

    private TinyChannel channel;
    private final Answer answer = new Answer();

    @Before
    public void open() throws Exception {
        // The server is started before the channel opens, so that the connect in open has
        // something to reach.
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        channel = new TinyChannel();
        channel.open(app, URL, "", 0, "", "1.0", app.getCacheDir() + "/tiny", "p=0*0");
        // Tests begin only with a connected channel; if it does not connect within 30 s, waitFor
        // fails the setup.
        waitFor(() -> channel.isConnected());
    }

    @After
    public void close() {
        channel.close();
    }

    @Test
    public void unknownCommandComesBackThroughOnError() throws Exception {
        // The sequence number that sendMsg returns is kept so it can be matched with the one the
        // callback carries.
        long seqNo = channel.sendMsg("abcmouse.nothing.here", "", wup("here", "{}"), answer);
        waitFor(() -> answer.done);

        assertEquals(seqNo, answer.seqNo);
        assertEquals(TinyGateway.CODE_UNKNOWN_COMMAND, answer.errorCode);
        // rsp stays null on this path because only onMessage assigns it.
        assertNull(answer.rsp);
    }

    /**
     * Builds a UniAttribute with UTF-8 names that holds a JsonReq carrying json under key and a
     * session entry under AbcmouseData, and returns the encoded bytes.
     */
    private static byte[] wup(String key, String json) {
        JsonReq req = new JsonReq();
        req.json = json;
        UniAttribute body = new UniAttribute();
        body.setEncodeName("UTF-8");
        body.put(key, req);
        body.put("AbcmouseData", "SessionId=test");
        return body.encode();
    }

    /** Runs the main looper, where the channel's callbacks arrive, until done or 30 s. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            // The deadline is checked before each sleep, so a condition that is already true
            // returns without waiting.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Under Robolectric the main looper does not advance on its own; idleFor moves its
            // clock 10 ms and runs the callbacks posted there, without which done would never turn
            // true.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * Records whichever callback arrives; done is set by either path, so the assertions tell the
     * two paths apart.
     */
    private static class Answer implements TinyReqListener {
        boolean done;
        long seqNo;
        int errorCode;
        byte[] rsp;

        @Override
        public void onMessage(long seqNo, String cmd, byte[] reqData, byte[] rspData) {
            this.seqNo = seqNo;
            rsp = rspData;
            done = true;
        }

        @Override
        public void onError(long seqNo, String cmd, int channelCode, int errorCode, String errorMessage,
                            byte[] reqData, byte[] rspData) {
            this.seqNo = seqNo;
            this.errorCode = errorCode;
            done = true;
        }
    }
}
