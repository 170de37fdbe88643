/*
 * Drives OrderQueryActivity end to end against the server started by StubServer. setUp starts the
 * server, resets VerifyOrderEndpoints, initialises SdkCore and stores a signed-in user. start
 * registers a result callback, packs its key and the order id into the activity's bundle and
 * builds the activity. waitFor then pumps the main looper until a condition holds. Each test
 * checks the recorded outcomes, whether the activity is finishing, the progress dialog and how
 * many order requests reached the server.
 */
package com.xiaomi.gamecenter.sdk.hy.dj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.GameSdk;
import com.xiaomi.gamecenter.sdk.entry.LoginInfo;
import com.xiaomi.gamecenter.sdk.hy.dj.codec.QueryString;
import com.xiaomi.gamecenter.sdk.hy.dj.fragment.OrderQueryFragment;
import com.xiaomi.gamecenter.sdk.hy.dj.model.AppInfo;
import com.xiaomi.gamecenter.sdk.hy.dj.model.CallModel;
import com.xiaomi.gamecenter.sdk.hy.dj.purchase.OrderPurchase;
import com.xiaomi.gamecenter.sdk.user.AccountInfo;
import com.xiaomi.gamecenter.sdk.utils.AccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stub.StubServer;
import stub.VerifyOrderEndpoints;

/** Order query after a payment: OrderQueryActivity -> OrderQueryFragment -> PurchaseOrder -> the order stub. */
@RunWith(RobolectricTestRunner.class)
public class OrderQueryTest {
    /**
     * Outcomes are stored as "success:<payResult>" or "<code>:<message>" in arrival order. A
     * copy-on-write list can be read by the test while another thread appends, without a
     * ConcurrentModificationException.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private StubServer server;
    private Activity activity;
    private OrderQueryFragment fragment;

    @Before
    public void setUp() {
        server = StubServer.start();
        VerifyOrderEndpoints.reset();
        Application app = RuntimeEnvironment.getApplication();
        SdkCore.init(app, "2882303761517", "appkey-hydj");
        GameSdk.getInstance().getAppInfo().setLoginInfo(new LoginInfo("3001", "open-3001", "sess-3001", "tok-3001"));
        AccountInfo.fromJson("{\"uuid\":3001,\"serviceToken\":\"tok-3001\"}", AccountManager.getInstance().getAccountType("tok-3001"));
    }

    private void start(String orderId) {
        // putCallback returns a long key for the stored callback, and only that key goes into the
        // AppInfo passed through the bundle.
        long key = CallModel.putCallback(new PayResultCallback() {
            public void onSuccess(String payResult) { results.add("success:" + payResult); }
            public void onResult(int code, String message) { results.add(code + ":" + message); }
        });
        Bundle bundle = new Bundle();
        bundle.putSerializable("_appinfo", new AppInfo(new String[]{orderId}, key));
        bundle.putSerializable("_purchase", new OrderPurchase());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderQueryActivity.class).putExtra("_bundle", bundle);
        // setup() runs the activity through create, start and resume. The fragment is looked up in
        // android.R.id.content only after that, so it must be attached by then.
        activity = Robolectric.buildActivity(OrderQueryActivity.class, intent).setup().get();
        fragment = (OrderQueryFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Tries up to 250 times, 20 ms apart, which is about 5 s in all. It idles the main looper each
     * time so posted work and callbacks run. If the condition is still false at the end, the final
     * assert fails with "timed out".
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Counts recorded requests whose path starts with /order-manager/ and whose orderId parameter
     * equals the given id. A request without orderId yields null, which equals() treats as no
     * match.
     */
    private long orderRequests(String orderId) {
        return server.requests().stream().filter(r -> r.path.startsWith("/order-manager/")
                && orderId.equals(r.query().get("orderId"))).count();
    }

    @Test
    public void unpaidOrderTimesOutWith185() throws Exception {
        VerifyOrderEndpoints.addOrder("o-unpaid", "WXMWEB");
        start("o-unpaid");
        // countDownTimer is set once polling begins, so the clock is only moved after that point.
        waitFor(() -> fragment.countDownTimer != null);
        assertTrue(fragment.progressDialog.isShowing());
        // Moving the main looper clock forward 31 s lets the countdown run out without real
        // waiting. The result must then be exactly one 185 outcome, with the activity finishing
        // and the dialog closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(List.of("185:订单查询超时"), results);
        assertTrue(activity.isFinishing());
        assertFalse(fragment.progressDialog.isShowing());
        waitFor(() -> orderRequests("o-unpaid") >= 5); // transaction data, then a poll per tick
    }

    @Test
    public void orderPaidWhilePollingGives195WithSignedData() throws Exception {
        VerifyOrderEndpoints.addOrder("o-paid", "ALIPAY");
        start("o-paid");
        waitFor(() -> fragment.countDownTimer != null);
        // The order is marked paid only after polling has started, so a later poll sees it rather
        // than the first query.
        VerifyOrderEndpoints.markPaid("o-paid");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> !results.isEmpty());
        String transdata = "appId=2882303761517&orderId=o-paid&payType=ALIPAY";
        // The expected value is the transaction data joined by & to md5Url of that same data. This
        // pins both the field order (appId, orderId, payType) and the appended signature.
        assertEquals(List.of("195:" + transdata + "&" + VerifyOrderEndpoints.md5Url(transdata)), results);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorPaths() throws Exception {
        // Already paid when queried: the pay type's success code ends as onSuccess with the pay result.
        VerifyOrderEndpoints.addOrder("o-done", "ALIPAY");
        VerifyOrderEndpoints.markPaid("o-done");
        start("o-done");
        waitFor(() -> !results.isEmpty());
        assertEquals(List.of("success:appId=2882303761517&orderId=o-done&payType=ALIPAY"), results);

        // Unknown order: the query fails with 3060.
        results.clear();
        start("o-missing");
        waitFor(() -> !results.isEmpty());
        assertEquals(List.of("3060:订单查询失败"), results);

        // Not signed in: the purchase check stops the query; no request, the caller gets 3060.
        results.clear();
        // Removing the login info makes the purchase check refuse the query. setUp sets it again
        // for the next test.
        GameSdk.getInstance().getAppInfo().setLoginInfo(null);
        VerifyOrderEndpoints.addOrder("o-anon", "ALIPAY");
        start("o-anon");
        // No request is expected, so there is nothing to wait on. A fixed 300 ms sleep and one
        // idle give any stray work a chance to show before the count.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, orderRequests("o-anon"));
        assertEquals(List.of("3060:订单查询失败"), results);
        // The latest dialog shown must be closed again when the query is refused.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signedQueryLeavesOutEmptyValues() {
        // A key whose value is empty is dropped entirely, so only appId=1 remains.
        assertEquals("appId=1", QueryString.buildQuery(Map.of("appId", "1", "orderId", "")));
    }
}
