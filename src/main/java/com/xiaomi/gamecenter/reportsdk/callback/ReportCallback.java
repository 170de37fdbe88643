package com.xiaomi.gamecenter.reportsdk.callback;

public interface ReportCallback {
    /**
     * dispatchEvent carries a result string; dispatchBatch carries no result.
     */
    void dispatchEvent(final int index, final String eventId, final String result, final String url, final boolean isSuccess);
    void dispatchBatch(final int index, final String eventId, final String url, final boolean isSuccess);
}
