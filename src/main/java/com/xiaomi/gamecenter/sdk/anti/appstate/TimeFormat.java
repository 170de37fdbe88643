/*
 * Formats a millisecond duration as hours and zero-padded minutes, dropping seconds. For example,
 * 5,430,000 ms is 90 whole minutes and prints as 1:30. Hours are not capped, so 25 hours prints as
 * 25:00.
 */
package com.xiaomi.gamecenter.sdk.anti.appstate;

import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

import java.util.Locale;

public class TimeFormat {
    public static Invoker sDispatcher;

    public static String formatDuration(long duration) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{duration}, null, sDispatcher, true, 431, new Class[]{Long.TYPE}, String.class);
        if (dispatchResult.handled) {
            return (String) dispatchResult.result;
        }
        long totalMinutes = duration / 1000 / 60;
        int minute = (int) (totalMinutes % 60);
        int hour = (int) (totalMinutes / 60);
        return String.format(Locale.getDefault(), "%d:%02d", hour, minute);
    }
}
