/*
 * Callback pair for starting reporting for a package and stopping it.
 */
package com.xiaomi.gamecenter.sdk.anti.heartbeat;

public interface ReportListener {
    void startReport(String packageName);
    void stopReport(boolean isAutoLogin);
}
