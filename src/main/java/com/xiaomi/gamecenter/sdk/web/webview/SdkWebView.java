package com.xiaomi.gamecenter.sdk.web.webview;

import android.content.Context;
import android.graphics.Outline;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.gamecenter.sdk.entry.AppInfo2;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.web.webview.client.BridgeWebViewClient;
import com.xiaomi.gamecenter.sdk.web.webview.client.DelegatingChromeClient;
import com.xiaomi.gamecenter.sdk.web.webview.client.PageHelper;
import com.xiaomi.gamecenter.sdk.web.webview.client.WebEventListener;

/**
 * A WebView with a progress bar on top and an error view, clipped to rounded corners. It keeps the
 * URL of the page being shown.
 */
public class SdkWebView extends FrameLayout {

    public static Invoker patchInvoker;

    private final WebView webView;
    private final MiProgressView progressView;
    private final TextView errorView;
    private String currentUrl;

    /**
     * Only the WebView starts visible; the bar and the error view stay GONE until shown.
     */
    public SdkWebView(Context context) {
        super(context);
        webView = new WebView(context);
        // Children draw in the order they are added: page at the bottom, bar above it, error view
        // on top.
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressView = new MiProgressView(context);
        progressView.setVisibility(View.GONE);
        addView(progressView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        errorView = new TextView(context);
        errorView.setText("网页加载失败");
        errorView.setGravity(Gravity.CENTER);
        errorView.setVisibility(View.GONE);
        addView(errorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCorner(final float radius) {
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Built from the current size each time, so the corners follow resizes. radius is
                // in pixels.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        // Without clipping the outline would only shape the shadow, and the children would draw
        // over the corners.
        setClipToOutline(true);
    }

    /** The inner WebView holds focus, so key listeners go to it. */
    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        // The frame itself never receives this listener.
        webView.setOnKeyListener(listener);
    }

    public void initWebView(WebEventListener listener, PageHelper helper, String scene, AppInfo2 loadingInfo) {
        if (PatchDispatcher.dispatch(new Object[]{listener, helper, scene, loadingInfo}, this, patchInvoker, false, 3312,
                new Class[]{WebEventListener.class, PageHelper.class, String.class, AppInfo2.class}, Void.TYPE).handled) {
            return;
        }
        // Scripts must be on, or the bridge loaded through javascript: URLs cannot run.
        webView.getSettings().setJavaScriptEnabled(true);
        BridgeWebViewClient client = new BridgeWebViewClient(getContext(), listener, helper, this, loadingInfo);
        client.setScene(scene);
        webView.setWebViewClient(client);
        webView.setWebChromeClient(new DelegatingChromeClient(listener));
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /** The URL of the page being shown, or the WebView's own when none was set. */
    public String getUrl() {
        DispatchResult result = PatchDispatcher.dispatch(new Object[0], this, patchInvoker, false, 3313,
                new Class[0], String.class);
        if (result.handled) {
            return (String) result.result;
        }
        // An empty currentUrl counts as unset. The WebView's own URL may be null before any page
        // has loaded.
        return TextUtils.isEmpty(currentUrl) ? webView.getUrl() : currentUrl;
    }

    public WebView getWebView() {
        return webView;
    }

    public MiProgressView getMiprogress() {
        return progressView;
    }

    public void setCurrentUrl(String url) {
        this.currentUrl = url;
    }

    /**
     * Called on page start and finish. Nothing changes here: the error view stays as it is,
     * because a finish follows every error.
     */
    public void onPageStateChanged() {
    }

    public void showErrorPage() {
        if (PatchDispatcher.dispatch(new Object[0], this, patchInvoker, false, 3314,
                new Class[0], Void.TYPE).handled) {
            return;
        }
        // Nothing in this class makes the WebView visible again after this.
        webView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }
}
