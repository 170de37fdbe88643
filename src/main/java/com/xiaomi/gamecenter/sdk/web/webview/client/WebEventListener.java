package com.xiaomi.gamecenter.sdk.web.webview.client;

import android.graphics.Bitmap;
import android.webkit.JsResult;
import android.webkit.WebView;

/**
 * What a page host hears from SdkWebView's clients (BridgeWebViewClient, DelegatingChromeClient).
 */
public interface WebEventListener {
    void onWebClose();

    boolean onJsConfirm(WebView view, String url, String message, JsResult result);

    boolean onJsAlert(WebView view, String url, String message, JsResult result);

    /**
     * progress runs 0..100, matching MiProgressView's maximum.
     */
    void onProgressChanged(WebView view, int progress);

    void onWebReady();

    void onReceivedTitle(WebView view, String title);

    /**
     * favicon may be null.
     */
    void onPageStarted(WebView view, String url, Bitmap favicon);

    void onPageFinished(WebView view, String url);

    void onLoadResource(WebView view, String url);

    void onReceivedIcon(WebView view, Bitmap icon);

    /** The result a page script sends through a migamesdk:// URL. */
    void onJsCallback(String result);

    /** An external app is about to open a migamecenter:// link. */
    default void onExternalLaunch() {
    }

    /** A migamecenter:// link with action=mibi in the "payment" scene. */
    default void handlePayment(WebView view, String url) {
    }

    /** A URL of no known scheme was shown to the user instead of loaded. */
    default void onFallback() {
    }
}
