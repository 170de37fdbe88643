package com.xiaomi.gamecenter.sdk.anti.heartbeat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.xiaomi.gamecenter.sdk.anti.AntiAddictionHelper;
import com.xiaomi.gamecenter.sdk.anti.AntiConfig;
import com.xiaomi.gamecenter.sdk.anti.AntiController;
import com.xiaomi.gamecenter.sdk.anti.MiAntiAlertActivity;
import com.xiaomi.gamecenter.sdk.anti.appstate.AppStateManager;
import com.xiaomi.gamecenter.sdk.anti.appstate.TimeFormat;
import com.xiaomi.gamecenter.sdk.anti.model.AntiMsgInfo;
import com.xiaomi.gamecenter.sdk.anti.model.AppInfo2;
import com.xiaomi.gamecenter.sdk.anti.model.UserInfo;
import com.xiaomi.gamecenter.sdk.lifecycle.ActivityStateListener;
import com.xiaomi.gamecenter.sdk.lifecycle.ActivityTracker;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import stub.AntiEndpoint;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AntiAddictionTest {
    private Application app;
    private String pkg;
    private StubServer stub;

    /** The trackers are process singletons; each Robolectric test has a new Application, so start clean. */
    @Before
    @After
    public void resetSingletons() throws Exception {
        // Quitting the strategy's looper ends its thread, so no scheduled report fires into the
        // next test.
        AppStateManager m = AppStateManager.getInstance();
        Object fs = get(m, "foregroundStrategy");
        if (fs instanceof ReportScheduler) {
            Handler h = (Handler) get(fs, "handler");
            h.removeCallbacksAndMessages(null);
            h.getLooper().quit();
        }
        set(AntiAddictionHelper.class, null, "appContext", null);
        // With these fields null, the next init starts from scratch, as it would in a new process.
        for (String f : new String[]{"appContext", "watcher", "lastReport", "userInfo", "appInfo",
                "foregroundStrategy", "backgroundStrategy", "monitor", "activity"}) {
            set(AppStateManager.class, m, f, null);
        }
        set(AppStateManager.class, m, "mainHandler", new Handler(Looper.getMainLooper()));
        // A leftover startedCount would make the next test's first activity look like a return
        // instead of a foreground.
        ActivityTracker t = ActivityTracker.getInstance();
        set(ActivityTracker.class, t, "listeners", new ArrayList<ActivityStateListener>());
        set(ActivityTracker.class, t, "startedCount", 0);
        set(ActivityTracker.class, t, "resumedActivity", null);
        t.activities.clear();
        // The controller starts in the background, so isForeground waits begin from false.
        AntiController.getInstance().onBackground();
        // A test that turns the feature off would otherwise leave it off for the rest.
        AntiConfig.enabled = true;
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
        stub = StubServer.start();
        AntiEndpoint.install(stub);
        // Default allowance of 5,400,000 ms = 90 minutes, long enough that other tests never reach
        // the limit.
        AntiEndpoint.setAllowance(5_400_000L);
    }

    @Test
    public void trackerSeesForegroundBackgroundAndAllGoneButNotTheAlert() {
        List<String> events = new CopyOnWriteArrayList<>();
        ActivityTracker.getInstance().init(app);
        ActivityTracker.getInstance().addListener(new ActivityStateListener() {
            public void onAppForeground(String p) { events.add("fg:" + p); }
            public void onAppBackground(String p) { events.add("bg:" + p); }
            public void onAllActivitiesDestroyed() { events.add("gone"); }
            public void onActivityResumed(Activity a) { events.add("resumed"); }
            public void onActivityPaused(Activity a) { events.add("paused"); }
        });
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        ReportRecord rec = new ReportRecord(pkg);
        ActivityController<MiAntiAlertActivity> alert = Robolectric.buildActivity(MiAntiAlertActivity.class,
                new Intent(app, MiAntiAlertActivity.class).putExtra("_anti_record", rec).putExtra("_anti_msg", "{}")).setup();
        assertSame(alert.get(), ActivityTracker.getInstance().getResumedActivity());
        game.pause().stop();
        alert.pause().stop().destroy();
        game.destroy();
        // One fg, resumed, paused, bg sequence only: the alert's lifecycle adds nothing, and gone
        // fires once the game is destroyed.
        assertEquals(List.of("fg:" + pkg, "resumed", "paused", "bg:" + pkg, "gone"), events);
    }

    @Test
    public void restrictedPlayerIsTimedThenAlertedAndStopped() throws Exception {
        // A 3000 ms allowance is short enough to reach the limit within the test.
        AntiEndpoint.setAllowance(3000);
        AntiAddictionHelper.init(app);
        assertNull(AntiAddictionHelper.getCurrentActivity());
        assertSame(app, AntiAddictionHelper.getContext());
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        // The user is started only after the controller sees the game in the foreground.
        waitFor(() -> AntiController.getInstance().isForeground());
        assertSame(game.get(), AntiAddictionHelper.getCurrentActivity());

        startMinor("700001");
        List<JSONObject> sent = waitReports("700001", 1);
        JSONObject online = sent.get(0);
        // The first report is the online report: no play time yet and no server timestamp.
        assertEquals(0, online.getLong("deltaTime"));
        assertEquals(0, online.getLong("serviceTimeStamp"));
        assertEquals("1000001", online.getString("devAppId"));
        assertEquals("SDK_MI_SP_3.4.3", online.getString("sdkVersion"));
        assertEquals("pi1", online.getString("pi"));
        assertEquals(0, online.getInt("visitor"));

        // The TICK waits leftMillis (3000) on the fake clock; the play time is real time.
        Thread.sleep(3100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        JSONObject tick = waitReports("700001", 2).get(1);
        // Real elapsed time, so at least 3000 ms after the 3100 ms sleep.
        assertTrue(tick.getLong("deltaTime") >= 3000);
        assertTrue(tick.getLong("serviceTimeStamp") > 0);

        Intent shown = waitAlert();
        ReportRecord rec = shown.getParcelableExtra("_anti_record");
        assertEquals(1, rec.getLimitType());
        assertEquals(tick.getLong("deltaTime"), rec.getUsedMillis());
        ActivityController<MiAntiAlertActivity> alert = Robolectric.buildActivity(MiAntiAlertActivity.class, shown).setup();
        List<String> texts = texts(alert.get().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("防沉迷提示"));
        assertTrue(texts.toString(), texts.contains("今日已游戏 " + TimeFormat.formatDuration(rec.getUsedMillis())));
        // Limit reached: no further TICK however long the game stays up.
        Thread.sleep(300);
        // Ten fake minutes would fire more TICKs if the schedule were still live; the count
        // staying at 2 shows it stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        Thread.sleep(300);
        assertEquals(2, reports("700001").size());

        // Back is swallowed, so the alert cannot be closed without a choice.
        alert.get().onBackPressed();
        assertFalse(alert.get().isFinishing());
        Button exit = buttonIn(alert.get().getWindow().getDecorView());
        assertEquals("退出游戏", exit.getText().toString());
        exit.performClick();
        assertTrue(game.get().isFinishing());
        assertTrue(alert.get().isFinishing());

        // Session end: OFFLINE with the time since the last report.
        game.pause().stop();
        // Backgrounding the game sends the third report.
        JSONObject offline = waitReports("700001", 3).get(2);
        assertTrue(offline.getLong("deltaTime") >= 0);
        AppStateManager m = AppStateManager.getInstance();
        // Waits until the stored last report is OFFLINE before checking that no alert starts.
        waitFor(() -> ((ReportWrapper) get(m, "lastReport")).getType() == ReportWrapper.TYPE_OFFLINE);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity()); // limit met in the background: no alert
        alert.pause().stop().destroy();
        game.destroy();
        // Destroying the last activity after the limit kills the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Back in the foreground the alert returns from the stored state, with no new report.
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(Activity.class).setup();
        Intent again = waitAlert();
        assertEquals(1, ((ReportRecord) again.getParcelableExtra("_anti_record")).getLimitType());
        Thread.sleep(300);
        assertEquals(3, reports("700001").size());
    }

    @Test
    public void noOfflineWithoutASuccessfulReport() throws Exception {
        // Every report gets a 500, so no report ever succeeds.
        stub.route("POST", null, AntiEndpoint.PATH, r -> StubServer.Response.text(500, "down"));
        AntiAddictionHelper.init(app);
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        waitFor(() -> AntiController.getInstance().isForeground());
        startMinor("700002");
        waitReports("700002", 1);
        game.pause().stop();
        waitFor(() -> !AntiController.getInstance().isForeground());
        // Gives an OFFLINE, if one were sent, half a second to reach the stub.
        Thread.sleep(500);
        assertEquals(1, reports("700002").size());
    }

    @Test
    public void checksThatReportNothing() throws Exception {
        try {
            AppStateManager.getInstance().setEnabled(true);
            fail("setEnabled before init");
        } catch (IllegalStateException expected) {
        }
        AntiAddictionHelper.start(pkg); // before init: ignored
        AntiAddictionHelper.init(app);
        Robolectric.buildActivity(Activity.class).setup();
        waitFor(() -> AntiController.getInstance().isForeground());
        // Requests made before this point are left out of the comparison below.
        int before = stub.requests().size();
        AntiAddictionHelper.setAppInfo(new AppInfo2("1000001", pkg, false, false));
        AntiAddictionHelper.start(pkg); // no user
        UserInfo adult = new UserInfo("700003", "open3", "sess3");
        adult.setAdult(true);
        AntiAddictionHelper.setUserInfo(adult);
        // An adult user sends nothing.
        AntiAddictionHelper.start(pkg);
        startMinor("700004");
        waitReports("700004", 1); // the checks below pass on a user who is otherwise timed
        AntiAddictionHelper.setUserInfo(null);
        // Whitelisting after the user is set but before start keeps this start from reporting.
        startMinor("700005", () -> AppStateManager.getInstance().addWhitelisted(pkg));
        // Undone so the later start is not whitelisted.
        AppStateManager.getInstance().removeWhitelisted(pkg);
        AntiConfig.enabled = false;
        // With the feature off, start sends nothing.
        startMinor("700006");
        Thread.sleep(500);
        // Of all the starts, only 700004 reached the report path.
        assertEquals(List.of("700004"), stub.requests().subList(before, stub.requests().size()).stream()
                .filter(r -> r.path.equals(AntiEndpoint.PATH)).map(r -> json(r).optString("fuid"))
                .collect(Collectors.toList()));

        // Parsing returns null without a title, and also with an empty content list.
        assertNull(AntiMsgInfo.parse("{\"content\":[{\"text\":\"a\"}]}"));
        assertNull(AntiMsgInfo.parse("{\"title\":{\"text\":\"t\"},\"content\":[]}"));
    }

    @Test
    public void clearRecordDeletesOnlyThePackagesUserRow() {
        UserInfo user = new UserInfo("700007", "open7", "sess7");
        // The first call only creates the database and table; no row exists yet.
        AntiInfoStore.getInstance().clearRecord(app, user, null, pkg); // creates mi_anti.db
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("mi_anti.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // Ids are package|openId; open8 is a second user of the same package.
        for (String id : new String[]{pkg + "|open7", pkg + "|open8"}) {
            ContentValues v = new ContentValues();
            v.put("id", id);
            db.insert("antiInfo", null, v);
        }
        // Only the row with this user's openId is deleted.
        AntiInfoStore.getInstance().clearRecord(app, user, null, pkg);
        Cursor c = db.rawQuery("SELECT id FROM antiInfo", null);
        assertTrue(c.moveToFirst());
        assertEquals(pkg + "|open8", c.getString(0));
        assertEquals(1, c.getCount());
        c.close();
        db.close();
    }

    // --- helpers ---

    private void startMinor(String fuid) {
        startMinor(fuid, () -> { });
    }

    private void startMinor(String fuid, Runnable before) {
        AntiAddictionHelper.setAppInfo(new AppInfo2("1000001", pkg, false, false));
        UserInfo user = new UserInfo(fuid, "open1", "sess1");
        user.setPi("pi1");
        user.setAdult(false);
        AntiAddictionHelper.setUserInfo(user);
        // App and user are set first, so the hook runs against a timed minor just before start.
        before.run();
        AntiAddictionHelper.start(pkg);
    }

    private static JSONObject json(StubServer.Request r) {
        try {
            // A two-character prefix comes before the JSON; substring(2) drops it.
            return new JSONObject(r.bodyText().substring(2));
        } catch (Exception e) {
            throw new AssertionError(r.bodyText(), e);
        }
    }

    private List<JSONObject> reports(String fuid) {
        return stub.requests().stream().filter(r -> r.path.equals(AntiEndpoint.PATH)).map(AntiAddictionTest::json)
                .filter(j -> fuid.equals(j.optString("fuid"))).collect(Collectors.toList());
    }

    private List<JSONObject> waitReports(String fuid, int n) throws Exception {
        waitFor(() -> reports(fuid).size() >= n);
        return reports(fuid);
    }

    private Intent waitAlert() throws Exception {
        Intent[] found = new Intent[1];
        // The array lets the lambda return the intent; getNextStartedActivity also removes it from
        // the queue.
        waitFor(() -> (found[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(MiAntiAlertActivity.class.getName(), found[0].getComponent().getClassName());
        return found[0];
    }

    private static void waitFor(BooleanSupplier cond) throws Exception {
        // 20 s of real time, and the main looper is idled each round so posted work can run.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Buttons are skipped so the list holds only the message texts.
        if (v instanceof TextView && !(v instanceof Button)) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    private static Button buttonIn(View v) {
        // Depth-first; the first button found is returned.
        if (v instanceof Button) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = buttonIn(((ViewGroup) v).getChildAt(i));
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    private static Object get(Object target, String name) {
        try {
            // Looks only at the object's own class, not its superclasses.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The class is passed in so that static fields, with a null target, can be set too.
     */
    private static void set(Class<?> c, Object target, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
