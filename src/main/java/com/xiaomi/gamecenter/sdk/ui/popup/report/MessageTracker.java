/*
 * Each track method passes its own code to track. track offers the call to PatchDispatcher and
 * otherwise builds a StatEvent and hands it to StatReporter.
 */
package com.xiaomi.gamecenter.sdk.ui.popup.report;

import com.xiaomi.gamecenter.sdk.statistics.StatEvent;
import com.xiaomi.gamecenter.sdk.statistics.StatReporter;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

/**
 * Reports what happens to a popup message: one stat event per call, the message id as extra.
 */
public class MessageTracker {

    public static Invoker patchRedirect;

    /**
     * Event codes, one per track method; changing one changes the code that StatReporter logs for
     * that action.
     */
    public static final int CODE_SHOW = 3401;
    public static final int CODE_CLOSE = 3402;
    public static final int CODE_CLICK = 3403;

    public static void trackShow(String id) {
        track(CODE_SHOW, id);
    }

    public static void trackClose(String id) {
        track(CODE_CLOSE, id);
    }

    public static void trackClick(String id) {
        track(CODE_CLICK, id);
    }

    /**
     * The id is not checked, so a null id goes into the event as a null extra.
     */
    private static void track(int code, String id) {
        if (PatchDispatcher.dispatch(new Object[]{code, id}, null, patchRedirect, true, 3305,
                new Class[]{Integer.TYPE, String.class}, Void.TYPE).handled) {
            return;
        }
        StatReporter.report(new StatEvent.Builder().setCode(code).setExtra(id).build());
    }
}
