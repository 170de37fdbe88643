package com.xiaomi.gamecenter.sdk.statistics;

import com.xiaomi.gamecenter.sdk.log.Logger;

/** No stat URL exists in the tree: events are written to the log. */
public class StatReporter {
    /**
     * A null event throws NullPointerException; a null extra prints as "null".
     */
    public static void report(StatEvent event) {
        Logger.info("StatReporter", "stat code=" + event.getCode() + " extra=" + event.getExtra());
    }
}
