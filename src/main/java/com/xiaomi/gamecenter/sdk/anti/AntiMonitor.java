package com.xiaomi.gamecenter.sdk.anti;

import com.xiaomi.gamecenter.sdk.anti.heartbeat.ReportRecord;

/**
 * Told of every app state change and every successful time report.
 */
public interface AntiMonitor {
    /**
     * record can be null; DefaultAntiMonitor returns early in that case.
     */
    void notifyState(String packageName, MiAntiState state, ReportRecord record);
}
