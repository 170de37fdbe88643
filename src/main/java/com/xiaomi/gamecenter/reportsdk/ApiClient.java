package com.xiaomi.gamecenter.reportsdk;

/**
 * Supplies client parameters ("ver", "imei", "carrier", "gmac", "ua") to the reports.
 */
public interface ApiClient {
    /**
     * name is one of the parameter keys listed above.
     */
    String getParam(String name);
}
