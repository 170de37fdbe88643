package com.xiaomi.gamecenter.sdk.entry;

/** The game's app id and key, plus the current login (null until sign-in). */
public class AppInfo2 {
    private final String appId;
    private final String appKey;
    /**
     * Volatile so a login set on one thread is seen by readers on others. It is null until
     * setLoginInfo.
     */
    private volatile LoginInfo loginInfo;

    public AppInfo2(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public void setLoginInfo(LoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }
}
