package com.xiaomi.gamecenter.sdk.anti.model;

/**
 * Device identifiers sent with a time report when a DeviceInfo is set on AppStateManager.
 */
public class DeviceInfo {
    /**
     * Each identifier is null until it is filled in.
     */
    private String imei;
    private String imsi;
    private String oaid;
    private String deviceNo;
    private String ua;

    public String getImei() {
        return imei;
    }

    public String getImsi() {
        return imsi;
    }

    public String getOaid() {
        return oaid;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public String getUa() {
        return ua;
    }
}
