package com.xiaomi.gamecenter.reportsdk.callback;

public interface ReportCallback {
    /**
     * dispatchEvent carries a body string; dispatchBatch carries no body.
     */
    void dispatchEvent(final int code, final String eventId, final String body, final String url, final boolean isSuccess);
    void dispatchBatch(final int code, final String eventId, final String url, final boolean isSuccess);
}
