/*
 * Robolectric tests for the real-name verify flow that RealNameVerifier starts. Each call queues a
 * VerifyListener and starts MiVerifyActivity, whose VerifyWebFragment turns page messages, Back
 * keys and panel buttons into success or failure. setUp rebuilds the shared state: an initialized
 * GameSdk with a signed-in user, emptied callback and account caches, and the anti-addiction
 * tracker pointed at this test's application and activity. The open helpers capture the intent
 * RealNameVerifier starts and build the activity from it. Events are collected in order so tests
 * can compare exact lists.
 */
package com.xiaomi.gamecenter.sdk.verify;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.xiaomi.gamecenter.sdk.GameSdk;
import com.xiaomi.gamecenter.sdk.VerifyListener;
import com.xiaomi.gamecenter.sdk.anti.AntiAddictionHelper;
import com.xiaomi.gamecenter.sdk.anti.AntiConfig;
import com.xiaomi.gamecenter.sdk.lifecycle.ActivityTracker;
import com.xiaomi.gamecenter.sdk.entry.LoginInfo;
import com.xiaomi.gamecenter.sdk.payment.RealNameVerifier;
import com.xiaomi.gamecenter.sdk.reqs.AccountCache;
import com.xiaomi.gamecenter.sdk.ui.MiVerifyActivity;
import com.xiaomi.gamecenter.sdk.utils.AccountType;
import com.xiaomi.gamecenter.sdk.utils.ResourceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stub.StubServer;

/** The verify page: opened on demand, hosted by MiVerifyActivity, and its outcomes. */
@RunWith(RobolectricTestRunner.class)
public class VerifyPageTest {
    /**
     * Outcomes in arrival order; tests compare the exact list, so a duplicate or extra callback
     * fails them.
     */
    private final List<String> events = new ArrayList<>();
    private final VerifyListener listener = new VerifyListener() {
        public void onSuccess() { events.add("success"); }
        public void onFailure() { events.add("failure"); }
        public void onFinish() { events.add("finish"); }
    };
    private Application app;
    private Activity host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StubServer.start(); // the visitor path starts the anti-addiction reports
        GameSdk.init(app, "2882303761517", "appkey");
        GameSdk.getInstance().getAppInfo().setLoginInfo(new LoginInfo("2001", "open-2001", "sess-2001", "tok"));
        // Queued listeners are static state; without clearing them, an earlier test's listener
        // could also receive this test's outcome.
        RealNameVerifier.clearCallbacks();
        AccountCache.clearCache(AccountType.DEFAULT); // the signed-in LoginInfo is the only source here
        // The anti-addiction tracker names the current activity the page starts from; static state may
        // hold one from an earlier test's application, so it is pointed at this one.
        if (AntiAddictionHelper.getContext() == null) {
            AntiAddictionHelper.init(app);
        } else {
            ActivityTracker.getInstance().init(app);
        }
        // Built after the tracker is set up, so this is the current activity the page is started
        // from.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private MiVerifyActivity open(String action, int code) {
        // Uses the signed-in session; the three-argument form lets a test pass an empty one.
        return open(action, code, "sess-2001");
    }

    private MiVerifyActivity open(String action, int code, String session) {
        // Passes the signed-in uid, session and openId, then takes the intent this call started
        // from the application and builds the real activity from it.
        RealNameVerifier.showVerifyPage(app, "about:blank", action, code, "2001", session, "open-2001", listener);
        Intent intent = shadowOf(app).getNextStartedActivity();
        MiVerifyActivity a = Robolectric.buildActivity(MiVerifyActivity.class, intent).setup().get();
        // Runs the posted work so the fragment is in place before the test sends it messages.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private VerifyWebFragment page(MiVerifyActivity a) {
        // Looks the fragment up by the tag "VerifyWebView" on the platform fragment manager; this
        // gives null if it was never added.
        return (VerifyWebFragment) a.getFragmentManager().findFragmentByTag("VerifyWebView");
    }

    @Test
    public void showVerifyIfNeededOpensPageForSignedInUser() {
        // Only a signed-in user is needed here; uid, session and openId come from the LoginInfo
        // set in setUp.
        RealNameVerifier.showVerifyIfNeeded(app, "login", 0, listener);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MiVerifyActivity.class.getName(), intent.getComponent().getClassName());
        // Started from the current activity, so no new task.
        assertSame(host, AntiAddictionHelper.getCurrentActivity());
        // The flags must equal exactly REORDER_TO_FRONT, so an added NEW_TASK bit would fail this.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, intent.getFlags());
        Bundle b = intent.getBundleExtra("_bundle_info");
        assertEquals("2001", b.getString("_uId"));
        assertEquals("sess-2001", b.getString("_session"));
        assertEquals("open-2001", b.getString("_openId"));
        // The uid goes into the page url as fuid, followed by further parameters.
        assertTrue(b.getString("_url").contains("fuid=2001&"));
        ActivityController<MiVerifyActivity> c = Robolectric.buildActivity(MiVerifyActivity.class, intent);
        // KEEP_SCREEN_ON is set before setup, so the test can see that fullscreen is added
        // alongside it rather than replacing the flags.
        c.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        MiVerifyActivity a = c.setup().get();
        // the page goes fullscreen and leaves the window's other flags alone
        int flags = a.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertNotNull(page(a));
        assertTrue(page(a).isAdded());
        // Opening the page reports nothing by itself.
        assertTrue(events.isEmpty());
    }

    @Test
    public void notSignedInOrNoUidFailsWithoutPage() {
        GameSdk.getInstance().getAppInfo().setLoginInfo(null);
        // With no LoginInfo the call fails at once: one failure and no activity started.
        RealNameVerifier.showVerifyIfNeeded(app, "login", 0, listener);
        assertEquals(Arrays.asList("failure"), events);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Signed in but no uid: failure, and the listener is not left queued for a later page.
        GameSdk.getInstance().getAppInfo().setLoginInfo(new LoginInfo("", "open", "sess", "tok"));
        // Every id argument is null and the signed-in uid is empty; this still ends in exactly one
        // more failure and no page.
        RealNameVerifier.showVerifyPage(app, null, "pay", 0, null, null, null, listener);
        assertEquals(Arrays.asList("failure", "failure"), events);
        assertNull(shadowOf(app).getNextStartedActivity());
        // The queue is empty, so a listener that was failed is not kept for later.
        assertEquals(Collections.emptyList(), RealNameVerifier.getCallbacks());
    }

    @Test
    public void pageMessagesEndTheFlow() {
        MiVerifyActivity a = open("login", 0);
        // A success message reports success, finishes the activity and empties the callback queue.
        page(a).onJsCallback("success");
        assertEquals(Arrays.asList("success"), events);
        assertTrue(a.isFinishing());
        assertEquals(Collections.emptyList(), RealNameVerifier.getCallbacks());

        events.clear();
        a = open("cp", 0);
        // With action cp and code 0, a closed message ends in failure and the activity finishes.
        page(a).onJsCallback("closed");
        assertEquals(Arrays.asList("failure"), events);
        assertTrue(a.isFinishing());
    }

    @Test
    public void closedWithout404VerificationShowsTipThenOkCancels() throws Exception {
        // Action pay with code 404: closing the page does not end the flow; it shows the tip panel
        // with the payment text instead.
        MiVerifyActivity a = open("pay", 404);
        page(a).onJsCallback("closed");
        assertTrue(events.isEmpty());
        TextView tip = a.findViewById(ResourceUtils.getId(a, "mio_dialog_verify_tips_tipsTextView"));
        // The tip panel is the tip text's parent, and its visibility shows whether the panel is
        // up.
        assertEquals(View.VISIBLE, ((View) tip.getParent()).getVisibility());
        assertEquals("您未完成真实身份登记，根据国家规定，无法为游戏充值", tip.getText().toString());
        TextView ok = a.findViewById(ResourceUtils.getId(a, "mio_dialog_verify_tips_backBtn"));
        assertEquals("取消支付", ok.getText().toString());
        Thread.sleep(600); // past the double-tap window of any earlier tap
        // The back button on the payment tip ends the flow with failure and finishes the activity.
        ok.performClick();
        assertEquals(Arrays.asList("failure"), events);
        assertTrue(a.isFinishing());
    }

    @Test
    public void backKeyRouting() {
        MiVerifyActivity a = open("login", 0);
        // Back on a login page with code 0 reports success and finishes.
        a.onBackPressed();
        assertEquals(Arrays.asList("success"), events);
        assertTrue(a.isFinishing());

        // With visitor time used up every key is swallowed and the page stays.
        events.clear();
        a = open("visitorNoTimeLeft", 404);
        // onKeyUp consumes Back (true), and the onBackPressed that follows does nothing: no event
        // and no finish.
        assertTrue(a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        a.onBackPressed();
        assertTrue(events.isEmpty());
        assertFalse(a.isFinishing());
        // so is Back on the focused web view
        a = open("visitorNoTimeLeft", 0);
        // With code 0, the fragment's key listener on the web view consumes Back the same way.
        assertTrue(page(a).getKeyListener().onKey(null, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(events.isEmpty());
        assertFalse(a.isFinishing());
    }

    @Test
    public void visitorPanelForLogin() throws Exception {
        // A static switch, on for this test only; the finally block turns it off again for other
        // tests.
        AntiConfig.visitorEnabled = true;
        try {
            // Without a session the visitor cannot be set up: a toast, and the panel stays.
            MiVerifyActivity a = open("login", 404, "");
            page(a).onJsCallback("closed");
            Thread.sleep(600);
            a.findViewById(ResourceUtils.getId(a, "mio_dialog_verify_visitor_visitor")).performClick();
            assertEquals("获取账号信息失败,无法进入游客模式", ShadowToast.getTextOfLatestToast());
            assertTrue(events.isEmpty());
            assertFalse(a.isFinishing());

            a = open("login", 404);
            page(a).onJsCallback("closed");
            Thread.sleep(600);
            a.findViewById(ResourceUtils.getId(a, "mio_dialog_verify_visitor_visitor")).performClick();
            // Both queued requests (the first page's and this one's) get the outcome.
            assertEquals(Arrays.asList("success", "success"), events);
            // Visitor setup stores the signed-in uid as fuid, marks the user as a visitor and
            // copies the SDK app id as the dev app id.
            assertEquals("2001", AntiAddictionHelper.getUserInfo().getFuid());
            assertTrue(AntiAddictionHelper.getUserInfo().isVisitor());
            assertEquals(GameSdk.getInstance().getAppInfo().getAppId(), AntiAddictionHelper.getAppInfo().getDevAppId());
        } finally {
            AntiConfig.visitorEnabled = false;
        }
    }
}
