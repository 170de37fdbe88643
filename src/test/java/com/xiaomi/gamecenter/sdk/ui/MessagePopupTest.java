/*
 * Tests MessagePopupManager, a singleton that shows queued messages as a MessageView inside the
 * current activity's content frame. Its state survives between tests, so clear dismisses any popup
 * and drains the main looper first. The activity helper hands a fresh resumed activity to the
 * manager directly, while the first test relies on ActivityTracker and PopupActivityListener to
 * attach it. Stats are checked by searching the log text for codes: 3401 when a popup is shown,
 * 3403 on a tap and 3402 on closing. Posted work and timers run only when the test advances
 * Robolectric's main looper.
 */
package com.xiaomi.gamecenter.sdk.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.gamecenter.sdk.lifecycle.ActivityTracker;
import com.xiaomi.gamecenter.sdk.ui.j.message.MessagePopupManager;
import com.xiaomi.gamecenter.sdk.ui.j.message.MessageView;
import com.xiaomi.gamecenter.sdk.ui.j.message.PopupActivityListener;
import com.xiaomi.gamecenter.sdk.ui.popup.message.MessageModel.MessageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MessagePopupTest {
    private final MessagePopupManager mgr = MessagePopupManager.getInstance();

    @Before
    public void clear() {
        mgr.requestDismiss();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity activity() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        mgr().setContext(a);
        mgr().attachToActivity(a);
        return a;
    }

    private static MessagePopupManager mgr() {
        return MessagePopupManager.getInstance();
    }

    /**
     * Looks only at the direct children of the content frame; null means no popup is attached to
     * that activity.
     */
    private static MessageView popupIn(Activity a) {
        ViewGroup frame = a.findViewById(android.R.id.content);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof MessageView) {
                return (MessageView) frame.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) return true;
        }
        return false;
    }

    /** Job: the SDK's resumed-activity listener attaches the popup; a tap shows the notice and removes it. */
    @Test
    public void enqueueShowsPopupInResumedActivityAndTapNotifies() {
        ActivityTracker.getInstance().init(RuntimeEnvironment.getApplication());
        ActivityTracker.getInstance().addListener(new PopupActivityListener());
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // A null message is ignored and must not block the real one queued after it.
        mgr.enqueueMessage(null);
        mgr.enqueueMessage(new MessageInfo("m1", "hello", 5));
        idle();
        MessageView v = popupIn(a);
        assertNotNull(v);
        // The popup wraps its height, and its first child is the text view holding the message
        // content.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, v.getLayoutParams().height);
        assertEquals("hello", ((TextView) v.getChildAt(0)).getText().toString());
        assertTrue(logged("stat code=3401 extra=m1"));
        // Tapping a message with content shows it as a toast, logs 3403 and removes the popup.
        v.performClick();
        idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertTrue(logged("stat code=3403 extra=m1"));
        assertNull(popupIn(a));
    }

    @Test
    public void autoDismissCloseEmptyTapAndReattach() {
        Activity a = activity();
        mgr.enqueueMessage(new MessageInfo("m2", "bye", 3));
        idle();
        assertNotNull(popupIn(a));
        // With a duration of 3, the popup is still shown after 2 seconds and is gone once the
        // third second has passed.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNotNull(popupIn(a));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(popupIn(a));

        // a message without duration is not hidden by the timer of the timed one before it
        mgr.enqueueMessage(new MessageInfo("m5", "timed", 3));
        idle();
        mgr.enqueueMessage(new MessageInfo("m6", "kept", 0));
        // Three seconds is long enough for the first message's timer to fire; the untimed message
        // must still be shown afterwards.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNotNull("untimed message hidden by the earlier timer", popupIn(a));

        // empty content: a tap does nothing
        mgr.enqueueMessage(new MessageInfo("m3", "", 0));
        idle();
        popupIn(a).performClick();
        idle();
        assertNotNull(popupIn(a));
        // close control
        popupIn(a).getChildAt(1).performClick();
        idle();
        assertNull(popupIn(a));
        // Closing logs 3402 with the message id.
        assertTrue(logged("stat code=3402 extra=m3"));

        // a showing popup moves to a newly attached activity
        mgr.enqueueMessage(new MessageInfo("m4", "stay", 0));
        idle();
        // Attaching a second activity moves the showing popup out of a and into b, where it stays
        // visible.
        Activity b = activity();
        idle();
        assertNull(popupIn(a));
        assertNotNull(popupIn(b));
        assertEquals(View.VISIBLE, popupIn(b).getVisibility());
    }
}
