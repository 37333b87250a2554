/*
 * Runs NorlarelGameMainActivity's trace-route entry points on real background threads named
 * "TracRoute" and checks the JSON messages sent to the named Unity object. Each message has the
 * form "Object.Method json", so the payload is everything after the first space. Tests wait for
 * the threads with awaitTraces before reading Game.unity(). A trace left running blocks a new one,
 * so each test first stops any earlier trace.
 */
package com.norlarel.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TraceRouteTest {
    @Before
    public void noTraceRunning() {
        // Stops without the final message, so a leftover trace adds nothing to this test's
        // messages.
        NorlarelGameMainActivity.TraceStop(false);
    }

    /** Waits, at most 10 s each, for the trace threads to end. */
    private static void awaitTraces() throws InterruptedException {
        // getAllStackTraces lists only live threads; a trace that already finished is skipped, and
        // joining one that ends meanwhile returns at once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("TracRoute")) {
                thread.join(10000);
            }
        }
    }

    private static JSONObject payload(String message) throws Exception {
        // For "NetReceiver.OnTraceRouteEnd {...}", indexOf(' ') + 1 points at the opening brace of
        // the JSON.
        return new JSONObject(message.substring(message.indexOf(' ') + 1));
    }

    private static void assertReachesLoopbackInOneHop(String url, String host) throws Exception {
        NorlarelGameMainActivity.TraceRt(url, 5, "NetReceiver");
        awaitTraces();
        // Clears the finished trace so a later trace in the same test is not refused.
        NorlarelGameMainActivity.TraceStop(false);

        List<String> unity = Game.unity();
        // Loopback is reached in one hop, so exactly one hop message and one end message are
        // expected.
        assertEquals(2, unity.size());
        assertTrue(unity.get(0).startsWith("NetReceiver.OnTraceRouteHop "));
        JSONObject hop = payload(unity.get(0));
        assertEquals(1, hop.getInt("hop"));
        assertEquals("127.0.0.1", hop.getString("ip"));
        assertTrue(unity.get(1).startsWith("NetReceiver.OnTraceRouteEnd "));
        JSONObject end = payload(unity.get(1));
        assertEquals(host, end.getString("host"));
        assertEquals("127.0.0.1", end.getString("ip"));
        assertEquals(1, end.getInt("hops"));
        assertTrue(end.getBoolean("reached"));
    }

    @Test
    public void traceReachesTheHostAndReportsEachHop() throws Exception {
        assertReachesLoopbackInOneHop("localhost", "localhost");
    }

    @Test
    public void traceTakesTheHostOfAUrl() throws Exception {
        // Only the host is traced from a URL; scheme, port and path are dropped before lookup and
        // in the reported host.
        assertReachesLoopbackInOneHop("http://127.0.0.1:8080/path", "127.0.0.1");
    }

    private static void assertEndsAtOnceUnreached(String url) throws Exception {
        NorlarelGameMainActivity.TraceRt(url, 5, "NetReceiver");
        awaitTraces();

        List<String> unity = Game.unity();
        // When nothing is traced, the end message alone is sent, with zero hops and reached false.
        assertEquals(1, unity.size());
        assertTrue(unity.get(0).startsWith("NetReceiver.OnTraceRouteEnd "));
        assertFalse(payload(unity.get(0)).getBoolean("reached"));
        assertEquals(0, payload(unity.get(0)).getInt("hops"));
    }

    @Test
    public void unknownHostEndsWithoutReachingIt() throws Exception {
        assertEndsAtOnceUnreached("no-such-host.invalid");
    }

    @Test
    public void emptyUrlEndsWithoutTracingThisMachine() throws Exception {
        // An empty host must not resolve to this machine and count as reached.
        assertEndsAtOnceUnreached("");
    }

    @Test
    public void anEarlyStopStillNamesTheHost() throws Exception {
        // Each stop with true sends an end message even if it comes before the first hop, so ten
        // start/stop pairs give exactly ten messages, each naming the requested host.
        for (int i = 0; i < 10; ++i) {
            NorlarelGameMainActivity.TraceRt("127.0.0.1", 5, "NetReceiver");
            NorlarelGameMainActivity.TraceStop(true);
        }
        awaitTraces();

        assertEquals(10, Game.unity().size());
        for (String message : Game.unity()) {
            assertEquals("127.0.0.1", payload(message).getString("host"));
        }
    }

    @Test
    public void oneTraceAtATimeUntilStopped() throws Exception {
        NorlarelGameMainActivity.TraceRt("localhost", 5, "First");
        // Refused while the first trace is still registered, so no message is ever addressed to
        // "Second".
        NorlarelGameMainActivity.TraceRt("localhost", 5, "Second");
        awaitTraces();
        NorlarelGameMainActivity.TraceStop(true);
        NorlarelGameMainActivity.TraceRt("localhost", 5, "Third");
        awaitTraces();

        List<String> unity = Game.unity();
        // Index 0 and 2 are hop messages; index 1 and 3 are the end messages of First and Third.
        assertEquals(4, unity.size());
        assertTrue(unity.get(1).startsWith("First.OnTraceRouteEnd "));
        assertTrue(unity.get(3).startsWith("Third.OnTraceRouteEnd "));
    }

    @Test
    public void stoppingEndsARunningTraceWithOrWithoutTheFinalMessage() throws Exception {
        // Stopping with true sends an unreached end message, and stopping with false sends none,
        // so the two rounds together leave exactly one message.
        for (boolean sendEnd : Arrays.asList(true, false)) {
            TracRoute trace = new TracRoute();
            trace.UnityMessageObj = "NetReceiver" + sendEnd;
            // Holding the trace's lock keeps its thread from its first hop until it has been stopped.
            synchronized (trace) {
                trace.StartTrac("localhost", 5);
                trace.StopTrac(sendEnd);
            }
            awaitTraces();
        }

        List<String> unity = Game.unity();
        assertEquals(1, unity.size());
        assertTrue(unity.get(0).startsWith("NetReceivertrue.OnTraceRouteEnd "));
        assertFalse(payload(unity.get(0)).getBoolean("reached"));
    }
}
