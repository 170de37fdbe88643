package com.xiaomi.gamecenter.sdk.web.webview;

import android.os.Handler;
import android.os.Looper;

/**
 * The main-thread handler WebView calls are posted to.
 */
public class WebHandlers {
    private static Handler handler;

    public static synchronized Handler getHandler() {
        // Bound to the main looper, so posted work runs on the UI thread whichever thread posts
        // it.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
