package com.xiaomi.gamecenter.sdk.hy.dj.model;

import java.io.Serializable;

/**
 * What an order query needs: the order ids and the key of the registered PayResultCallback.
 */
public class AppInfo implements Serializable {
    /**
     * Serializable so it can travel in an intent. It carries the callback's key because the
     * callback is not Serializable. The array is kept as passed.
     */
    private final String[] orderIds;
    private final long callKey;

    public AppInfo(String[] orderIds, long callKey) {
        this.orderIds = orderIds;
        this.callKey = callKey;
    }

    public String[] getOrderIds() {
        return orderIds;
    }

    public long getCallKey() {
        return callKey;
    }
}
