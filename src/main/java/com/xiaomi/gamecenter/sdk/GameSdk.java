package com.xiaomi.gamecenter.sdk;

import android.content.Context;

import com.xiaomi.gamecenter.sdk.entry.AppInfo2;
import com.xiaomi.gamecenter.sdk.entry.LoginInfo;

/** The SDK state of the running game: its application context and its app info. */
public class GameSdk {
    private static volatile GameSdk instance;
    /**
     * Static and shared by all callers; it stays null until init runs.
     */
    private static Context appContext;

    private final AppInfo2 appInfo;

    private GameSdk(AppInfo2 appInfo) {
        this.appInfo = appInfo;
    }

    /** Keeps the application context and the app info; later calls are ignored. */
    public static synchronized void init(Context context, String appId, String appKey) {
        if (instance != null) {
            return;
        }
        Context app = context.getApplicationContext();
        // Falls back to the given context when it has no application context.
        appContext = app != null ? app : context;
        // DeviceInfo is filled before instance is written. A reader that sees a non-null instance
        // through the volatile field also sees the device facts.
        DeviceInfo.init(appContext);
        instance = new GameSdk(new AppInfo2(appId, appKey));
    }

    /** Null before {@link #init}. */
    public static GameSdk getInstance() {
        return instance;
    }

    public static Context getContext() {
        return appContext;
    }

    public static boolean isPopupEnabled() {
        return true;
    }

    public AppInfo2 getAppInfo() {
        return appInfo;
    }

    /** The current login's token, or null when no user is signed in. */
    public String getToken() {
        LoginInfo info = appInfo.getLoginInfo();
        return info == null ? null : info.getToken();
    }
}
