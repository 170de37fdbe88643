package com.xiaomi.gamecenter.reportsdk;

/**
 * A report task. ReportTaskRunner runs type 0 on a pool chosen by the event type and drops any
 * other type.
 */
public abstract class ReportEvent implements Runnable {
    /**
     * ReportTaskRunner runs only type 0. eventType picks the pool it runs on.
     */
    private final int type;
    private final int eventType;

    public ReportEvent(int type, int eventType) {
        this.type = type;
        this.eventType = eventType;
    }

    public int getType() {
        return type;
    }

    public int getEventType() {
        return eventType;
    }
}
