/*
 * Robolectric tests that host SDK page views in PageHostActivity, which gets the page's class name
 * in EXTRA_PAGE, and drive those pages with clicks, key events and dialog buttons. The helpers
 * build the host through setup and take the hosted page as the content view's first child. They
 * resolve view ids by resource name and check a finishing host's result code and its int extra
 * "code". Each test checks what a page hands back: a result code, a view's visibility, the dialog
 * shown or a log line. Where a step posts work instead of running it inline, the main looper is
 * drained with idle().
 */
package com.xiaomi.gamecenter.sdk.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.xiaomi.gamecenter.sdk.GameSdk;
import com.xiaomi.gamecenter.sdk.anti.AntiAddictionHelper;
import com.xiaomi.gamecenter.sdk.entry.LoginInfo;
import com.xiaomi.gamecenter.sdk.lifecycle.ActivityTracker;
import com.xiaomi.gamecenter.sdk.protocol.result.NoticeInfo;
import com.xiaomi.gamecenter.sdk.ui.login.ExitConfirmView;
import com.xiaomi.gamecenter.sdk.ui.login.LoginBaseActivity;
import com.xiaomi.gamecenter.sdk.ui.login.LoginMethodSelectView;
import com.xiaomi.gamecenter.sdk.ui.notice.view.BaseNoticeView;
import com.xiaomi.gamecenter.sdk.utils.ResourceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * Robolectric keeps the main looper paused, so messages posted by pages and dialogs wait until
     * this runs every task already due; tasks posted with a delay stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() runs create, start and resume, so the page is attached and visible before the test
     * touches it.
     */
    private static ActivityController<PageHostActivity> host(Class<?> page) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PageHostActivity.class)
                .putExtra(PageHostActivity.EXTRA_PAGE, page.getName());
        return Robolectric.buildActivity(PageHostActivity.class, i).setup();
    }

    /**
     * Relies on the host having added the page as the first child of android.R.id.content.
     */
    private static View page(Activity host) {
        return ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Resolves the id by resource name through ResourceUtils and searches the whole activity
     * window.
     */
    private static View find(Activity a, String id) {
        return a.findViewById(ResourceUtils.getId(a, id));
    }

    /**
     * -1 is the default for a missing extra, so a result intent without "code" fails the last
     * check; getResultIntent() must be non-null, meaning the page set a result before finishing.
     */
    private static void assertResult(Activity host, int resultCode, int code) {
        assertTrue(host.isFinishing());
        assertEquals(resultCode, shadowOf(host).getResultCode());
        assertEquals(code, shadowOf(host).getResultIntent().getIntExtra("code", -1));
    }

    private static Dialog backDialog(Activity host) {
        // The host must consume the Back key-down (true); the dialog is then read as the latest
        // one Robolectric saw shown, so an older dialog would come back if none opened.
        assertTrue(host.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        return ShadowDialog.getLatestDialog();
    }

    /** Job: Back on the login-method page asks first; "quit" ends the login with code 11. */
    @Test
    public void loginMethodBackAsksThenQuitEndsWithCode11() {
        // GameSdk is initialized so getAppInfo() can hold the login set next; the last assertion
        // checks that quitting drops it.
        GameSdk.init(RuntimeEnvironment.getApplication(), "2882303761517", "REPLACE_WITH_KEY");
        GameSdk.getInstance().getAppInfo().setLoginInfo(new LoginInfo("1001", "open", "sess", "tok"));
        Activity host = host(LoginMethodSelectView.class).get();
        // Menu is passed through (false), and the call is made with a null KeyEvent.
        assertFalse(page(host).onKeyDown(KeyEvent.KEYCODE_MENU, null));

        Dialog d = backDialog(host);
        assertTrue(d.isShowing());
        // btn_left only dismisses the dialog; the host stays open, so the next Back opens a fresh
        // dialog.
        d.findViewById(ResourceUtils.getId(host, "btn_left")).performClick();
        assertFalse(d.isShowing());
        d = backDialog(host);
        d.onBackPressed();          // not cancellable
        assertTrue(d.isShowing());
        // btn_close also dismisses without a result, and the host keeps running.
        d.findViewById(ResourceUtils.getId(host, "btn_close")).performClick();
        assertFalse(d.isShowing());
        assertFalse(host.isFinishing());

        d = backDialog(host);
        // Only btn_right ends the flow: the host finishes with RESULT_CANCELED and code 11, and
        // the signed-in LoginInfo is cleared.
        d.findViewById(ResourceUtils.getId(host, "btn_right")).performClick();
        assertFalse(d.isShowing());
        assertResult(host, Activity.RESULT_CANCELED, 11);
        assertNull(GameSdk.getInstance().getAppInfo().getLoginInfo());
    }

    /**
     * Tapping a social row hides the page behind an AlertDialog confirm: Cancel brings the page
     * back and OK ends the login. A guard drops any click under 500 ms after the previous one, and
     * title taps are counted to reveal debug_text.
     */
    @Test
    public void socialRowsConfirmOrCancelAndClickGuards() throws Exception {
        AntiAddictionHelper.init(RuntimeEnvironment.getApplication());
        ActivityTracker.getInstance().init(RuntimeEnvironment.getApplication()); // this test's application
        Activity host = host(LoginMethodSelectView.class).get();
        View page = page(host);

        find(host, "wechat_layout").performClick();
        assertEquals(View.GONE, page.getVisibility());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The page becomes visible again only after posted work runs, hence idle() before the
        // check.
        idle();
        assertEquals(View.VISIBLE, page.getVisibility());

        // five title taps open the window, the next one within 5 s shows the debug text;
        // taps under 500 ms apart are dropped
        View debug = find(host, "debug_text");
        for (int i = 0; i < 5; i++) {
            // 510 ms puts each title tap just past the 500 ms guard, while the qq tap right after
            // it falls inside.
            Thread.sleep(510);
            find(host, "title_text").performClick();
            find(host, "qq_layout").performClick();   // dropped: < 500 ms after the tap
        }
        // No qq confirm appeared, and the latest dialog is still the wechat one, so all five qq
        // taps were dropped.
        assertSame(confirm, ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, debug.getVisibility());
        Thread.sleep(510);
        find(host, "title_text").performClick();
        // A sixth tap, 510 ms after the fifth and so inside the 5 s window, makes the debug text
        // visible.
        assertEquals(View.VISIBLE, debug.getVisibility());

        Thread.sleep(510);
        find(host, "qq_layout").performClick();
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming a social row finishes the host with RESULT_CANCELED and code 50002 once
        // posted work has run.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertResult(host, Activity.RESULT_CANCELED, 50002);
    }

    /** Job: exit confirm reports stat 2019 and hands 30002 to the host; login page teardown is safe. */
    @Test
    public void exitConfirmAndLoginTeardown() {
        // The test treats the exit view's first child as its confirm control; the click's effects
        // are checked after idle().
        Activity host = host(ExitConfirmView.class).get();
        ((ViewGroup) page(host)).getChildAt(0).performClick();
        idle();
        boolean stat = false;
        // The stat is only visible as a log line, so every captured message is scanned; |= keeps a
        // match once found.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            stat |= item.msg.contains("stat code=2019");
        }
        assertTrue(stat);
        assertResult(host, Activity.RESULT_OK, 30002);

        ActivityController<PageHostActivity> login = host(LoginBaseActivity.class);
        // The login host is taken through pause, stop and destroy; the test passes if no step
        // throws and the activity ends destroyed.
        login.pause().stop().destroy();
        assertTrue(login.get().isDestroyed());
    }

    /** Job: the first Back release on a notice dialog reports and closes, and is consumed. */
    @Test
    public void noticeBackReportsThenCloses() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        NoticeInfo notice = new NoticeInfo(new JSONObject());
        List<String> calls = new ArrayList<>();
        // The anonymous subclass fixes the hooks: no auto close, the test's own notice, and a
        // record of onNoticeClosed.
        BaseNoticeView view = new BaseNoticeView(a) {
            public boolean isAutoClose() { return false; }
            public NoticeInfo getNoticeConfig() { return notice; }
            public void onNoticeClosed() { calls.add("closed"); }
        };
        // n == notice checks identity, so the listeners must receive the very object
        // getNoticeConfig returns.
        view.setOnNoticeReportListener((n, auto) -> calls.add("report " + (n == notice) + " " + auto));
        view.setOnCloseListener((n, auto) -> calls.add("close " + (n == notice) + " " + auto));
        AlertDialog dialog = new AlertDialog.Builder(a).setView(view).create();
        view.setDialog(dialog);
        dialog.show();
        // Key-down alone must trigger nothing; the callbacks fire only on the release.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(calls.isEmpty());
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        // The order is fixed: report listener, then close listener, then the subclass's
        // onNoticeClosed.
        assertEquals("[report true false, close true false, closed]", calls.toString());
        // The dialog is still showing after the release, so the close callbacks ran without
        // dismissing it here.
        assertTrue(dialog.isShowing());
    }
}
