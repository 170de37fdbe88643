/*
 * Plain holder of app and device fields that report models attach as appInfo.
 */
package com.xiaomi.gamecenter.reportsdk.model;

public class AppInfo2 {
    public String deviceModel;

    public String appVersion;

    public String channel;

    /**
     * 包名
     */
    public String packageName;

    public String appId;
}
