package com.xiaomi.gamecenter.sdk.utils;

import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

public class ClickUtils {
    public static Invoker patchRedirect;
    /**
     * Starts at 0, so the first tap is never taken for a double click.
     */
    private static long lastClickTime;

    /**
     * True for a tap within 500 ms of the previous accepted one. Wall-clock time is used.
     */
    public static synchronized boolean isFastDoubleClick() {
        // A registered patch may answer instead; its boolean is returned as is.
        DispatchResult r = PatchDispatcher.dispatch(new Object[0], null, patchRedirect, true, 750, new Class[0], boolean.class);
        if (r.handled) {
            return (Boolean) r.result;
        }
        long now = System.currentTimeMillis();
        // Rejected taps leave lastClickTime alone: with taps every 300 ms, those at 0, 600 and
        // 1200 ms pass. A clock set back reads as a fast click.
        if (now - lastClickTime < 500) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
