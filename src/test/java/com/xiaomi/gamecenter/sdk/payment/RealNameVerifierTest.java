/*
 * Runs RealNameVerifier.startVerify against the nameVerify route served by StubServer and checks
 * how each verdict reaches the listener. setUp starts the server, resets VerifyOrderEndpoints,
 * initialises GameSdk and activity tracking, clears the verifier's callbacks and builds a plain
 * activity. check then starts one verification and pumps the main looper until at least one event
 * arrives. Tests assert on the event order, the anti-addiction user stored afterwards, the last
 * request sent and whether the verify page was started.
 */
package com.xiaomi.gamecenter.sdk.payment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.GameSdk;
import com.xiaomi.gamecenter.sdk.VerifyListener;
import com.xiaomi.gamecenter.sdk.anti.AntiAddictionHelper;
import com.xiaomi.gamecenter.sdk.anti.model.UserInfo;
import com.xiaomi.gamecenter.sdk.lifecycle.ActivityTracker;
import com.xiaomi.gamecenter.sdk.ui.MiVerifyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.StubServer;
import stub.VerifyOrderEndpoints;

/** Real-name check: NameVerifyRequest against the stub, then the verdict's branch. */
@RunWith(RobolectricTestRunner.class)
public class RealNameVerifierTest {
    /**
     * Listener calls are recorded in order. A copy-on-write list can be read by the test while
     * another thread appends.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final VerifyListener listener = new VerifyListener() {
        public void onSuccess() { events.add("success"); }
        public void onFailure() { events.add("failure"); }
        public void onFinish() { events.add("finish"); }
    };
    private StubServer server;
    private Activity activity;
    private String appId;

    @Before
    public void setUp() {
        server = StubServer.start();
        VerifyOrderEndpoints.reset();
        Application app = RuntimeEnvironment.getApplication();
        GameSdk.init(app, "2882303761517", "appkey");
        // The anti-addiction tracker names the current activity the page starts from; static state may
        // hold one from an earlier test's application, so it is pointed at this one.
        if (AntiAddictionHelper.getContext() == null) {
            AntiAddictionHelper.init(app);
        } else {
            ActivityTracker.getInstance().init(app);
        }

        // The app id is read back from GameSdk after init, so requests and asserts use whatever
        // value init stored.
        appId = GameSdk.getInstance().getAppInfo().getAppId();
        // Clearing the callbacks keeps a listener left waiting by an earlier test out of the
        // getCallbacks assertion.
        RealNameVerifier.clearCallbacks();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Clears events and starts one verification with openId "open-" plus the uid. It then polls up
     * to 250 times, 20 ms apart, idling the main looper so posted listener calls run. It returns
     * events even if nothing arrived, leaving the caller's assert to fail.
     */
    private List<String> check(String action, String uid, String session) throws Exception {
        events.clear();
        new RealNameVerifier(activity, appId, action, uid, session, "open-" + uid).startVerify(listener);
        for (int i = 0; i < 250 && events.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return events;
    }

    @Test
    public void adultLoginSucceedsAndStartsAntiUser() throws Exception {
        // The last argument selects adult (true) or minor (false), as the isMinor asserts in both
        // tests show.
        VerifyOrderEndpoints.setUser("1001", "s-1001", true);
        // The listener is told "finish" before "success".
        assertEquals(Arrays.asList("finish", "success"), check("login", "1001", "s-1001"));
        UserInfo user = AntiAddictionHelper.getUserInfo();
        assertEquals("1001", user.getFuid());
        assertEquals("open-1001", user.getOpenId());
        assertTrue(user.isVerified() && !user.isMinor());
        // The stored pi must equal md5Url of "pi" followed by the uid, here "pi1001".
        assertEquals(VerifyOrderEndpoints.md5Url("pi1001"), user.getPi());
        assertEquals(appId, AntiAddictionHelper.getAppInfo().getDevAppId());
        // The last recorded request is the verify call, and its actionType matches the action
        // passed to check.
        StubServer.Request req = server.requests().get(server.requests().size() - 1);
        assertEquals("/anti-addiction/nameVerify", req.path);
        assertEquals("login", req.query().get("actionType"));
        // An adult passes directly, so no verify page is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void verdictBranches() throws Exception {
        VerifyOrderEndpoints.setUser("1002", "s-1002", false);
        assertEquals(Arrays.asList("finish", "success"), check("login", "1002", "s-1002"));
        assertTrue(AntiAddictionHelper.getUserInfo().isMinor());
        assertEquals("1002", AntiAddictionHelper.getUserInfo().getFuid());

        // Unknown user (404): the verify page opens with that status and the listener waits for it.
        assertEquals(Arrays.asList("finish"), check("pay", "1003", "s-1003"));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MiVerifyActivity.class.getName(), intent.getComponent().getClassName());
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the page forward instead
        // of stacking a new one.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        Bundle b = intent.getBundleExtra("_bundle_info");
        assertEquals(404, b.getInt("_code"));
        assertEquals("pay", b.getString("_actionType"));
        assertEquals("open-1003", b.getString("_openId"));
        // Each parameter is matched with its trailing "&", so "fuid=1003" cannot match a longer id
        // such as 10030. The url itself is the failure message.
        assertTrue(b.getString("_url"), b.getString("_url").contains("fuid=1003&") && b.getString("_url").contains("status=404&"));
        assertEquals(Arrays.asList(listener), RealNameVerifier.getCallbacks());

        // Real-name off for the app (406): may proceed.
        VerifyOrderEndpoints.setRealNameOff(appId);
        // The same unknown user now gets "finish" then "success", because the app has real-name
        // checking turned off.
        assertEquals(Arrays.asList("finish", "success"), check("pay", "1003", "s-1003"));
    }

    @Test
    public void noAnswerOrUnreadableAnswerProceedsWithoutPage() throws Exception {
        try {
            // Two answers are tried in turn: a 503 with plain text, and a 200 whose body is not
            // JSON. Both must end in "finish" then "success" with no page opened.
            for (StubServer.Response answer : new StubServer.Response[]{
                    StubServer.Response.text(503, "down"), StubServer.Response.ok("not json")}) {
                // The override replaces the handler for this path. The finally block reinstalls
                // VerifyOrderEndpoints, so the normal handlers are back even when an assert fails.
                server.route("GET", "anti-addiction.example", "/anti-addiction/nameVerify", r -> answer);
                assertEquals(Arrays.asList("finish", "success"), check("pay", "1004", "s-1004"));
                assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            }
        } finally {
            VerifyOrderEndpoints.install(server);
        }
    }
}
