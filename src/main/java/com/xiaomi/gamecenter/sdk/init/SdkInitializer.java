/*
 * Validates app credentials and starts the core SDK the first time it gets valid arguments. It
 * does this by storing a single instance whose constructor calls SdkCore.init. A dispatcher, when
 * set, is offered the static entry point before any argument check runs.
 */
package com.xiaomi.gamecenter.sdk.init;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.hy.dj.SdkCore;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

public class SdkInitializer {
    private static volatile SdkInitializer instance;

    public static Invoker dispatcher;

    public SdkInitializer(Context context, String appId, String appKey) {
        SdkCore.init(context, appId, appKey);
    }

    public static void initialize(Context context, String appId, String appKey) {
        // A hot patch may take over this call entirely.
        if (PatchDispatcher.dispatch(new Object[]{context, appId, appKey}, null, dispatcher, true, 977, new Class[] {
                Context.class, String.class, String.class
            }, void.class).handled)
            return;
        // The checks run before the instance test, so bad arguments still throw after a successful
        // start.
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey))
            throw new IllegalStateException("context\u3001appid \u3001appkey must not be null");
        // Later calls, even with other credentials, leave the stored instance and SdkCore
        // untouched; the first valid call wins.
        if (instance == null)
            instance = new SdkInitializer(context, appId, appKey);
    }
}
