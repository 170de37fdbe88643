/*
 * WebChromeClient that forwards progress, title, icon, and JavaScript alert and confirm events to
 * a WebEventListener, so one listener receives both chrome and page events. Each override first
 * offers the call to PatchDispatcher with the static patchInvoker and returns the dispatched
 * result when it is handled. Otherwise the delegate's answer is used unchanged. The delegate is
 * required: with a null delegate, any event that is not handled throws.
 */
package com.xiaomi.gamecenter.sdk.web.webview.client;

import android.graphics.Bitmap;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

public class DelegatingChromeClient extends WebChromeClient {
    public static Invoker patchInvoker;
    /**
     * Set once in the constructor; every callback that is not handled reaches it.
     */
    private WebEventListener delegate;

    public DelegatingChromeClient(WebEventListener delegate) {
        this.delegate = delegate;
    }

    public void onProgressChanged(WebView view, int newProgress) {
        if (PatchDispatcher.dispatch(new Object[]{view, newProgress}, this, patchInvoker, false, 2143, new Class[]{WebView.class, Integer.TYPE}, Void.TYPE).handled) {
            return;
        }
        // newProgress runs from 0 to 100, as reported by the WebView.
        this.delegate.onProgressChanged(view, newProgress);
    }

    public void onReceivedTitle(WebView view, String title) {
        if (PatchDispatcher.dispatch(new Object[]{view, title}, this, patchInvoker, false, 2144, new Class[]{WebView.class, String.class}, Void.TYPE).handled) {
            return;
        }
        this.delegate.onReceivedTitle(view, title);
    }

    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{view, url, message, result}, this, patchInvoker, false, 2145, new Class[]{WebView.class, String.class, String.class, JsResult.class}, Boolean.TYPE);
        // Returning true means the delegate takes over the dialog and must confirm or cancel
        // result itself. false lets the WebView show its default dialog.
        return dispatchResult.handled ? ((Boolean) dispatchResult.result).booleanValue() : this.delegate.onJsAlert(view, url, message, result);
    }

    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{view, url, message, result}, this, patchInvoker, false, 2146, new Class[]{WebView.class, String.class, String.class, JsResult.class}, Boolean.TYPE);
        // Same contract as onJsAlert. The user's choice must reach result through confirm or
        // cancel.
        return dispatchResult.handled ? ((Boolean) dispatchResult.result).booleanValue() : this.delegate.onJsConfirm(view, url, message, result);
    }

    public void onReceivedIcon(WebView view, Bitmap icon) {
        if (PatchDispatcher.dispatch(new Object[]{view, icon}, this, patchInvoker, false, 2147, new Class[]{WebView.class, Bitmap.class}, Void.TYPE).handled) {
            return;
        }
        // The icon bitmap is passed through as the WebView supplied it.
        this.delegate.onReceivedIcon(view, icon);
    }
}
