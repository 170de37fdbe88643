/*
 * WebViewClient that connects an SdkWebView page to native code. It forwards page start, finish
 * and load errors to a WebEventListener and the SdkWebView. Outside release builds it injects a
 * bridge script, serves injected asset scripts from the app's assets, and routes custom-scheme
 * URLs. Bridge URLs are not loaded; they become messages for a JsMessageHandler, which asks the
 * page to flush its queue and then invokes methods of this client by reflection. Other schemes
 * open external activities, hand payment to the listener, report results through onJsCallback, or
 * are shown through MessageNotifier. Most methods first offer the call to PatchDispatcher.
 */
package com.xiaomi.gamecenter.sdk.web.webview.client;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xiaomi.gamecenter.sdk.entry.AppInfo2;
import com.xiaomi.gamecenter.sdk.log.LogConfig;
import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.ui.UiUtils;
import com.xiaomi.gamecenter.sdk.ui.popup.util.MessageNotifier;
import com.xiaomi.gamecenter.sdk.web.webview.FloatWebView;
import com.xiaomi.gamecenter.sdk.web.webview.SdkWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeWebViewClient extends WebViewClient {
    public static Invoker patchInvoker;
    /**
     * Static, so the infoid of the last finished page is shared by every instance of this client.
     */
    protected static String infoId;
    protected JsMessageHandler messageHandler;
    /**
     * When true, popUrl skips its log line.
     */
    private boolean quiet = false;
    /**
     * popUrl returns null while this is false.
     */
    private boolean stackEnabled = false;
    private Context context;
    private WebEventListener listener;
    private PageHelper jsHelper;
    /**
     * When a finished page's URL equals this, the WebView history is cleared and the field is
     * reset, so back navigation starts at that page.
     */
    private String pendingUrl;
    private Stack<String> urlStack = new Stack<>();
    private SdkWebView webView;
    /**
     * Only the value payment changes routing: in that scene, a game center URL whose action is
     * mibi goes to listener.handlePayment.
     */
    private String scene;

    public BridgeWebViewClient(Context context, WebEventListener listener, PageHelper jsHelper, SdkWebView webview, AppInfo2 loadingInfo) {
        this.context = context;
        this.listener = listener;
        this.jsHelper = jsHelper;
        this.webView = webview;
        // The handler holds this client only weakly and calls its methods by reflection.
        messageHandler = new JsMessageHandler(this);
    }

    public static boolean isJsBridgeUrl(String url) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{url}, null, patchInvoker, true, 2157, new Class[]{String.class}, Boolean.TYPE);
        // Compares the whole URL against the bridge address, ignoring case. Any text after the
        // final slash makes it fail to match.
        return dispatchResult.handled ? ((Boolean) dispatchResult.result).booleanValue() : "migamecenter://dispatch_message/".equalsIgnoreCase(url);
    }

    /**
     * Builds JavaScript that appends a script element, with src set to data, to the page body,
     * then runs it as a javascript: URL. With type 0, the script's onload calls
     * window.JsBridge._init with a JSON object holding the version; other types add no onload.
     * data is inserted without escaping, so it must not contain a double quote.
     */
    public static void injectScript(WebView webView, String data, int type) {
        if (PatchDispatcher.dispatch(new Object[]{webView, data, type}, null, patchInvoker, true, 2156, new Class[]{WebView.class, String.class, Integer.TYPE}, Void.TYPE).handled) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("var newscript = document.createElement(\"script\");");
        sb.append("newscript.src=\"");
        sb.append(data);
        sb.append("\";");
        if (type == 0) {
            sb.append("newscript.onload=function(){window.JsBridge._init(");
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("version", "SDK-103");
                sb.append(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sb.append(");};");
        }
        sb.append("document.body.appendChild(newscript);");
        try {
            // Exceptions from loadUrl are logged, not thrown.
            webView.loadUrl("javascript:" + sb.toString());
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Discards the top URL and returns the one now on top, which is the page to go back to.
     * Returns null when the stack is disabled, already empty, or empty after the pop. Example:
     * stack [a, b] pops b and returns a; stack [a] pops a and returns null.
     */
    public String popUrl() {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[0], this, patchInvoker, false, 2154, new Class[0], String.class);
        if (dispatchResult.handled) {
            return (String) dispatchResult.result;
        }
        if (!this.stackEnabled || this.urlStack.isEmpty()) {
            return null;
        }
        // The pop happens only inside this log call. With quiet set, the stack is left unchanged
        // and the current top is returned.
        if (!this.quiet) {
            Logger.info("stack", "pop : " + this.urlStack.pop());
        }
        if (this.urlStack.isEmpty()) {
            return null;
        }
        return this.urlStack.peek();
    }

    /**
     * Sends the page a message with __msg_type event and __event_id sys:<eventName> through
     * JsBridgeHelper. The null check is on the argument, but the message goes to the WebView of
     * the SdkWebView this client holds.
     */
    public void dispatchSysEvent(WebView webView, String eventName) {
        if (PatchDispatcher.dispatch(new Object[]{webView, eventName}, this, patchInvoker, false, 2174, new Class[]{WebView.class, String.class}, Void.TYPE).handled) {
            return;
        }
        if (webView == null) {
            return;
        }
        JSONObject eventJson = new JSONObject();
        try {
            eventJson.put("__msg_type", "event");
            eventJson.put("__event_id", "sys:" + eventName);
        } catch (Exception e) {
        }
        JsBridgeHelper.dispatch(this.webView.getWebView(), eventJson.toString());
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (PatchDispatcher.dispatch(new Object[]{view, url, favicon}, this, patchInvoker, false, 2149, new Class[]{WebView.class, String.class, Bitmap.class}, Void.TYPE).handled) {
            return;
        }
        // The listener is told first. Then the SdkWebView records the new URL before its page
        // state changes.
        listener.onPageStarted(view, url, favicon);
        webView.setCurrentUrl(url);
        webView.onPageStateChanged();
        super.onPageStarted(view, url, favicon);
    }

    public void onPageFinished(WebView view, String url) {
        if (PatchDispatcher.dispatch(new Object[]{view, url}, this, patchInvoker, false, 2148, new Class[]{WebView.class, String.class}, Void.TYPE).handled) {
            return;
        }
        listener.onPageFinished(view, url);
        if (TextUtils.equals(url, this.pendingUrl)) {
            view.clearHistory();
            this.pendingUrl = null;
        }
        this.webView.onPageStateChanged();
        super.onPageFinished(view, url);
        Logger.info("GameCenterWebViewClient", "loading url=" + url);
        try {
            // Sets infoId to null when the parameter is absent. If parsing throws, the exception
            // is caught and infoId keeps the previous page's value.
            infoId = Uri.parse(url).getQueryParameter("infoid");
            Logger.info("GameCenterWebViewClient", "infoId = " + infoId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Injection runs only outside release mode and only for non-empty URLs. The URL is decoded
        // first so the JsBridgeHelper checks see its plain form.
        if (!LogConfig.isReleaseMode() && !TextUtils.isEmpty(url)) {
            try {
                url = URLDecoder.decode(url, "UTF-8");
                if (JsBridgeHelper.isInjectable(url)) {
                    if (JsBridgeHelper.needsInjection(url)) {
                        Logger.info("GameCenterWebViewClient", "注入JS:file:///android_asset/js/jsBridge-mix.js");
                        // The prefixed asset URL is the form shouldInterceptRequest recognizes, so
                        // the script is read from the app's assets.
                        injectScript(view, "**WXAILXAIMOMIinjection**file:///android_asset/js/jsBridge-mix.js", 0);
                    } else {
                        Logger.info("GameCenterWebViewClient", "无须注入 Jsbridget");
                    }
                }
            } catch (Exception e2) {
                Log.w("", "", e2);
            }
        }
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (PatchDispatcher.dispatch(new Object[]{view, errorCode, description, failingUrl}, this, patchInvoker, false, 2150, new Class[]{WebView.class, Integer.TYPE, String.class, String.class}, Void.TYPE).handled) {
            return;
        }
        // Error details are not passed on; the SdkWebView shows its own error page.
        webView.showErrorPage();
    }

    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
    }

    // Serves injected scripts marked with the injection prefix from the app's assets
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{webView, url}, this, patchInvoker, false, 2151, new Class[]{WebView.class, String.class}, WebResourceResponse.class);
        if (dispatchResult.handled) {
            return (WebResourceResponse) dispatchResult.result;
        }
        WebResourceResponse response = super.shouldInterceptRequest(webView, url);
        if (url != null && url.contains("**WXAILXAIMOMIinjection**") && url.contains("**WXAILXAIMOMIinjection**file:///android_asset/")) {
            String assetPath = url.substring(url.indexOf("**WXAILXAIMOMIinjection**file:///android_asset/") + "**WXAILXAIMOMIinjection**file:///android_asset/".length(), url.length());
            Logger.verbose("BaseWebViewClient", "assetPath=" + assetPath);
            try {
                return new WebResourceResponse("application/javascript", "UTF8", webView.getContext().getAssets().open(assetPath));
            } catch (Exception e) {
                // A missing asset is logged, and the default response is returned.
                Log.w("", "", e);
            }
        }
        return response;
    }

    /**
     * Returning true stops the WebView from loading the URL itself. Bridge URLs and
     * SCENE_FETCHQUEUE results become handler messages. Other setresult URLs and MIBICENTER URLs
     * are swallowed. HTTP URLs are loaded in this WebView, and GAMECENTER and MIGAMESDK schemes
     * are handled natively. Anything else goes to MessageNotifier and onFallback.
     */
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{webView, url}, this, patchInvoker, false, 2152, new Class[]{WebView.class, String.class}, Boolean.TYPE);
        if (dispatchResult.handled) {
            return ((Boolean) dispatchResult.result).booleanValue();
        }
        UiUtils.SchemeType type = UiUtils.getSchemeType(url);
        Uri uri;
        String fullScreenWebUrl;
        String result;
        String prizeUrl;
        if (isJsBridgeUrl(url)) {
            // Message 256 makes the handler ask the page to flush its queued bridge messages.
            messageHandler.sendMessage(messageHandler.obtainMessage(256, webView));
            return true;
        } else if (url.startsWith("migamecenter://private/setresult/SCENE_FETCHQUEUE&")) {
            // 50 is the length of the prefix, so the substring is the payload after the ampersand.
            // Message 257 decodes and dispatches it.
            int startIndex = url.indexOf("migamecenter://private/setresult/SCENE_FETCHQUEUE&") + 50;
            Message msg = messageHandler.obtainMessage(257, webView);
            msg.getData().putString("url", url.substring(startIndex));
            messageHandler.sendMessage(msg);
            return true;
        } else if (url.startsWith("migamecenter://private/setresult/")) {
            return true;
        } else {
            if (type == UiUtils.SchemeType.GAMECENTER) {
                String action = Uri.parse(url).getQueryParameter("action");
                // Only action mibi in the payment scene goes to handlePayment. Every other game
                // center URL is opened by an external activity if one resolves, and is otherwise
                // shown through MessageNotifier.
                if (TextUtils.isEmpty(action) || !action.equals("mibi") || TextUtils.isEmpty(this.scene) || !this.scene.equals("payment")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // FLAG_ACTIVITY_NEW_TASK lets the intent start even when the context is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Resolution is checked with this client's context, but the launch uses the
                    // WebView's context.
                    if (intent.resolveActivity(this.context.getPackageManager()) != null) {
                        this.listener.onExternalLaunch();
                        webView.getContext().startActivity(intent);
                    } else {
                        MessageNotifier.show(webView.getContext(), url, "游戏中心");
                    }
                    return true;
                }
                this.listener.handlePayment(webView, url);
                return true;
            } else if (type == UiUtils.SchemeType.MIBICENTER) {
                return true;
            }
            if (type == UiUtils.SchemeType.HTTP) {
                webView.loadUrl(url);
                return true;
            }
            if (type == UiUtils.SchemeType.MIGAMESDK) {
                uri = Uri.parse(url);
                fullScreenWebUrl = uri.getQueryParameter("fullScreenWebUrl");
                // A fullScreenWebUrl parameter takes precedence over result and prizeUrl. If
                // decoding fails, the raw value is shown.
                if (!TextUtils.isEmpty(fullScreenWebUrl)) {
                    if (!TextUtils.isEmpty(fullScreenWebUrl)) {
                        try {
                            fullScreenWebUrl = URLDecoder.decode(fullScreenWebUrl, "UTF-8");
                        } catch (Throwable e) {
                            Logger.debug("Full screen web url decode failed!!!");
                        }
                        MessageNotifier.show(webView.getContext(), fullScreenWebUrl, "此");
                    }
                    return true;
                }
                result = uri.getQueryParameter("result");
                prizeUrl = uri.getQueryParameter("prizeUrl");
                try {
                    if (!TextUtils.isEmpty(prizeUrl)) {
                        prizeUrl = URLDecoder.decode(prizeUrl, "UTF-8");
                    }
                } catch (UnsupportedEncodingException e2) {
                    e2.printStackTrace();
                }
                // A prize URL closes a FloatWebView listener and opens the prize page through
                // MessageNotifier under the miservicesdk float-web prefix. Otherwise result, which
                // may be null, goes to onJsCallback.
                if (!TextUtils.isEmpty(prizeUrl) && (this.listener instanceof FloatWebView) && this.context != null) {
                    ((FloatWebView) this.listener).dismiss();
                    MessageNotifier.show(this.context, "miservicesdk://mifloat_web/" + prizeUrl, "verify");
                    return true;
                }
                this.listener.onJsCallback(result);
                return true;
            }
            // Any unrecognized scheme ends here. false is returned only if showing it fails, which
            // lets the WebView try the URL itself.
            try {
                MessageNotifier.show(webView.getContext(), url, "");
                this.listener.onFallback();
                return true;
            } catch (Exception ex2) {
                ex2.printStackTrace();
                return false;
            }
        }
    }
}
