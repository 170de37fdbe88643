package com.xiaomi.gamecenter.sdk.anti.model;

/**
 * The game as the anti-addiction server knows it: the developer app id, the package and two
 * flags sent with every time report.
 */
public class AppInfo2 {
    private final String devAppId;
    private final String packageName;
    private final boolean forceRealName;
    private final boolean singleSdk;

    /**
     * All values are fixed at construction. A changed flag needs a new instance.
     */
    public AppInfo2(String devAppId, String packageName, boolean forceRealName, boolean singleSdk) {
        this.devAppId = devAppId;
        this.packageName = packageName;
        this.forceRealName = forceRealName;
        this.singleSdk = singleSdk;
    }

    public String getDevAppId() {
        return devAppId;
    }

    /**
     * Sent with each time report, as the class comment says.
     */
    public boolean isForceRealName() {
        return forceRealName;
    }

    public boolean isSingleSdk() {
        return singleSdk;
    }
}
