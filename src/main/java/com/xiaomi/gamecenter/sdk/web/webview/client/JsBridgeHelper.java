package com.xiaomi.gamecenter.sdk.web.webview.client;

import android.webkit.WebView;

import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.ui.UiUtils;

/**
 * Native side of the page bridge defined by assets/js/jsBridge-mix.js.
 */
public class JsBridgeHelper {

    public static Invoker patchInvoker;

    /** Passes a native-to-page message to window.JsBridge._handleMessageFromNative. */
    public static void dispatch(WebView webView, String json) {
        if (PatchDispatcher.dispatch(new Object[]{webView, json}, null, patchInvoker, true, 3310,
                new Class[]{WebView.class, String.class}, Void.TYPE).handled) {
            return;
        }
        // A null WebView is ignored, but only after a patch has had its turn.
        if (webView == null) {
            return;
        }
        // json goes in unquoted, so it must be a valid JavaScript expression, e.g. {"a":1}.
        // WebView calls belong on its UI thread.
        webView.loadUrl("javascript:JsBridge._handleMessageFromNative(" + json + ");");
    }

    /** The bridge is injected into http and https pages only. */
    public static boolean isInjectable(String url) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{url}, null, patchInvoker, true, 3311,
                new Class[]{String.class}, Boolean.TYPE);
        if (result.handled) {
            return ((Boolean) result.result).booleanValue();
        }
        // Any other scheme type gets no bridge.
        return UiUtils.getSchemeType(url) == UiUtils.SchemeType.HTTP;
    }

    /** No page carries the bridge itself, so every injectable page gets it. */
    public static boolean needsInjection(String url) {
        return true;
    }
}
