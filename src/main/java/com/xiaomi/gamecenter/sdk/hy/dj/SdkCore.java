package com.xiaomi.gamecenter.sdk.hy.dj;

import android.content.Context;

import com.xiaomi.gamecenter.sdk.GameSdk;
import com.xiaomi.gamecenter.sdk.anti.AntiAddictionHelper;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

/**
 * Start of the SDK: keeps the app's id and key for the hy.dj requests, sets up the SDK
 * state and then the anti-addiction tracking.
 */
public class SdkCore {
    public static Invoker patchRedirect;
    private static String appId;
    private static String appKey;

    public static void init(Context ctx, String id, String key) {
        // A handled dispatch skips all setup, so appId and appKey stay as they were, null before
        // any init.
        DispatchResult r = PatchDispatcher.dispatch(new Object[]{ctx, id, key}, null, patchRedirect, true, 3000, new Class[]{Context.class, String.class, String.class}, Void.TYPE);
        if (r.handled) return;
        // Stored first, so the getters return them even if a later init step throws.
        appId = id;
        appKey = key;
        GameSdk.init(ctx, id, key);
        // Anti-addiction setup runs only after GameSdk.init has returned.
        AntiAddictionHelper.init(ctx);
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppKey() {
        return appKey;
    }
}
