package com.xiaomi.gamecenter.reportsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.xiaomi.gamecenter.reportsdk.callback.ReportCallback;
import com.xiaomi.gamecenter.reportsdk.callback.ReportDispatcher;
import com.xiaomi.gamecenter.reportsdk.model.BidReportData;
import com.xiaomi.gamecenter.reportsdk.model.ReportData;
import com.xiaomi.gamecenter.reportsdk.model.SdkReportData;
import com.xiaomi.gamecenter.reportsdk.network.NetworkUtils;
import com.xiaomi.gamecenter.reportsdk.util.ReportTaskRunner;
import com.xiaomi.gamecenter.reportsdk.util.ReportThreadPool;
import com.xiaomi.gamecenter.reportsdk.util.XorCipher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import stub.ReportEndpoint;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReportManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Capacity 10: add throws once more than ten callbacks are waiting unread.
     */
    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(10);

    private String send(ReportData data) throws Exception {
        ReportDispatcher.getInstance().listener = new ReportCallback() {
            public void dispatchEvent(int code, String eventId, String body, String url, boolean ok) {
                results.add(code + " " + eventId + " " + ok + " " + url);
            }

            public void dispatchBatch(int code, String eventId, String url, boolean ok) {
            }
        };
        data.report();
        // Waits up to 20 s. A null result means no callback arrived, and the caller's assertEquals
        // then fails.
        String r = results.poll(20, TimeUnit.SECONDS);
        return r;
    }

    private Map<String, String> seen(StubServer s, String eventId) throws Exception {
        for (StubServer.Request r : s.requests()) {
            // Skips other paths and empty bodies; the first form with a matching eventId is
            // returned.
            if (r.path.equals(ReportEndpoint.PATH) && r.body.length > 0) {
                Map<String, String> form = ReportEndpoint.form(r);
                if (eventId.equals(form.get("eventId"))) return form;
            }
        }
        throw new AssertionError("stub saw no report " + eventId);
    }

    @After
    public void reset() {
        // Clearing the client and the listener keeps one test's device ids and callbacks out of
        // the next test.
        ReportManager.getInstance().setApiClient(null);
        ReportDispatcher.getInstance().listener = null;
    }

    @Test
    public void eachReportKindReachesServerAndListener() throws Exception {
        StubServer s = StubServer.start();
        // Only imei and gmac are answered; every other name gets null.
        ReportManager.getInstance().setApiClient(name -> name.equals("imei") ? "861234" : name.equals("gmac") ? "02:00:aa" : null);
        String url = ReportManager.getReportUrl();

        ReportData base = new ReportData(ctx);
        base.setEventId("launch");
        // The callback reads "code eventId ok url".
        assertEquals("200 launch true " + url, send(base));
        Map<String, String> f = seen(s, "launch");
        assertEquals("STATISTICS", f.get("reportType"));
        assertEquals("861234", f.get("IMEI"));
        assertEquals("02:00:aa", f.get("3gmac"));

        SdkReportData sdk = new SdkReportData(ctx);
        sdk.setToken("tok");
        sdk.setSessionId("s-1");
        assertEquals("200 xmsdk true " + url, send(sdk));
        f = seen(s, "xmsdk");
        assertEquals("tok", f.get("token"));
        assertEquals("s-1", f.get("sessionId"));
        // time is in milliseconds and must be within one minute of the test's clock.
        assertTrue(Math.abs(Long.parseLong(f.get("time")) - System.currentTimeMillis()) < 60000);
        assertEquals("{\"packageName\":\"" + ctx.getPackageName() + "\"}", f.get("appInfo"));

        assertEquals("200 bid522 true " + url, send(new BidReportData(ctx)));
        f = seen(s, "bid522");
        // Bid reports use the lower-case imei key and carry no IMEI or reportType.
        assertEquals("861234", f.get("imei"));
        assertNull(f.get("IMEI"));
        assertNull(f.get("reportType"));
        assertEquals("{\"packageName\":\"" + ctx.getPackageName() + "\"}", f.get("appInfo"));
    }

    @Test
    public void emptyBodyOrPlainHttpIsNotSent() throws Exception {
        StubServer s = StubServer.start();
        // Counts earlier posts so only this test's requests are compared.
        long posts = s.requests().stream().filter(r -> r.path.equals(ReportEndpoint.PATH)).count();
        ReportData empty = new ReportData(ctx);
        empty.setReportType(null);
        // With no report type the body is empty: nothing is posted, yet the listener still hears
        // code 0 and ok false.
        assertEquals("0 null false " + ReportManager.getReportUrl(), send(empty));
        assertEquals("requests to the report path", posts, s.requests().stream().filter(r -> r.path.equals(ReportEndpoint.PATH)).count());
        // Plain http is refused and returns 0.
        assertEquals(0, NetworkUtils.postGzip("http://report.example/stat/report", "eventId=x"));
    }

    @Test
    public void runnerKeepsOrderPerThreadNameAndPoolsEventsByType() throws Exception {
        List<String> a = new CopyOnWriteArrayList<>(), b = new CopyOnWriteArrayList<>();
        // 60 is 30 tasks on each of the two named threads.
        CountDownLatch done = new CountDownLatch(60);
        for (int i = 0; i < 30; i++) {
            final int n = i;
            // Thread name plus index records where each task ran and in what order.
            ReportTaskRunner.post("order-a", () -> { a.add(Thread.currentThread().getName() + n); done.countDown(); }, 5);
            ReportTaskRunner.post("order-b", () -> { b.add(Thread.currentThread().getName() + n); done.countDown(); }, 5);
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        List<String> wantA = new ArrayList<>(), wantB = new ArrayList<>();
        for (int i = 0; i < 30; i++) { wantA.add("order-a" + i); wantB.add("order-b" + i); }
        // Exact equality: every task ran on its own named thread, in the order it was posted.
        assertEquals(wantA, a);
        assertEquals(wantB, b);

        // The cast requires backgroundExecutor to be a ThreadPoolExecutor.
        ThreadPoolExecutor bg = (ThreadPoolExecutor) ReportThreadPool.getInstance().backgroundExecutor;
        long before = bg.getCompletedTaskCount();
        BlockingQueue<String> ran = new ArrayBlockingQueue<>(3);
        // This event must never run; the null poll below checks that.
        ReportTaskRunner.post("order-a", new ReportEvent(1, 0) { public void run() { ran.add("dropped"); } }, 5);
        // This event runs on a pool thread, not on order-a.
        ReportTaskRunner.post("order-a", new ReportEvent(0, 4142) { public void run() { ran.add(Thread.currentThread().getName()); } }, 5);
        String thread = ran.poll(5, TimeUnit.SECONDS);
        assertNotEquals("order-a", thread);
        assertNull(ran.poll(300, TimeUnit.MILLISECONDS));
        // Polls up to 50 × 20 ms = 1 s for the pool's count to move.
        for (int i = 0; i < 50 && bg.getCompletedTaskCount() == before; i++) Thread.sleep(20);
        // Exactly one more completed task: only the second event went through the pool.
        assertEquals(before + 1, bg.getCompletedTaskCount());
    }

    @Test
    public void xorCipherRoundTrip() {
        String enc = XorCipher.encryptString("hello world");
        assertNotEquals("hello world", enc);
        assertEquals("hello world", XorCipher.decryptString(enc));
        assertEquals("", XorCipher.encryptString(""));
        assertFalse(enc.contains("\n"));
    }
}
