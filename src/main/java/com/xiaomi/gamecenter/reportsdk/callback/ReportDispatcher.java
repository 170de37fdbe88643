/*
 * Forwards report results to a single listener held by a lazily created, process-wide dispatcher;
 * each dispatch method reads the listener once and silently drops the call when none is set.
 */
package com.xiaomi.gamecenter.reportsdk.callback;

/**
 * 分发消息.
 */
public class ReportDispatcher implements ReportCallback {

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    public volatile static ReportDispatcher instance = null;

    public ReportCallback listener;

    public static ReportDispatcher getInstance() {
        if (instance == null) {
            synchronized (ReportDispatcher.class) {
                if (instance == null) {
                    instance = new ReportDispatcher();
                }
            }
        }
        return instance;
    }

    @Override
    public void dispatchEvent(final int code, final String eventId,
                              final String body, final String url, final boolean isSuccess) {
        // Read into a local so that clearing listener on another thread between the check and the
        // call cannot cause a NullPointerException.
        ReportCallback callback = listener;
        if (callback != null) {
            callback.dispatchEvent(code, eventId, body, url, isSuccess);
        }
    }

    @Override
    public void dispatchBatch(final int code, final String eventId, final String url, final boolean isSuccess) {
        ReportCallback callback = listener;
        if (callback != null) {
            callback.dispatchBatch(code, eventId, url, isSuccess);
        }
    }
}
