package com.xiaomi.gamecenter.sdk.web.webview;

import android.content.Context;
import android.app.Dialog;

import com.xiaomi.gamecenter.sdk.web.webview.client.WebEventListener;

/**
 * A web page shown in a floating dialog; BridgeWebViewClient dismisses it when a page hands over a
 * prize URL.
 */
public abstract class FloatWebView extends Dialog implements WebEventListener {

    /**
     * Uses the default dialog theme; context must be able to show a window.
     */
    public FloatWebView(Context context) {
        super(context);
    }
}
