package com.xiaomi.gamecenter.sdk.anti;

import com.xiaomi.gamecenter.sdk.anti.heartbeat.ReportWrapper;

/**
 * The states handed to AntiMonitor. The report states carry the ReportWrapper type values.
 */
public enum MiAntiState {
    STATE_REPORT_OFFLINE(ReportWrapper.TYPE_OFFLINE),
    STATE_REPORT_ONLINE(ReportWrapper.TYPE_ONLINE),
    STATE_REPORT_TICK(ReportWrapper.TYPE_TICK),
    /**
     * fromInt returns the first state with a matching value, so 3 and 4 must differ from every
     * ReportWrapper type value.
     */
    STATE_APP_FOREGROUND(3),
    STATE_APP_BACKGROUND(4);

    private final int value;

    MiAntiState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for a value no state carries.
     */
    public static MiAntiState fromInt(int value) {
        for (MiAntiState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return null;
    }
}
