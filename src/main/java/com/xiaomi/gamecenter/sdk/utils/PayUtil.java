package com.xiaomi.gamecenter.sdk.utils;

import com.xiaomi.gamecenter.sdk.GameSdk;
import com.xiaomi.gamecenter.sdk.entry.LoginInfo;
import com.xiaomi.gamecenter.sdk.statistics.StatEvent;
import com.xiaomi.gamecenter.sdk.statistics.StatReporter;

public class PayUtil {
    private static final PayUtil INSTANCE = new PayUtil();

    public static PayUtil getInstance() {
        return INSTANCE;
    }

    /** The signed-in user's uid, or "" when no user is signed in. */
    public static String getUid() {
        GameSdk sdk = GameSdk.getInstance();
        // Only the SDK instance and the login info may be null here; getAppInfo() is used
        // directly.
        LoginInfo info = sdk == null ? null : sdk.getAppInfo().getLoginInfo();
        if (info == null || info.getUid() == null) {
            return "";
        }
        return info.getUid();
    }

    public void report(int code) {
        // The event carries only the code; no other builder field is set here.
        StatReporter.report(new StatEvent.Builder().setCode(code).build());
    }
}
