/*
 * Android Handler that carries out JavaScript bridge work for a WebViewClient on its looper
 * thread. Message 256 waits 50 ms, then asks the page to flush its queue by calling
 * JsBridge._fetchQueue. BridgeWebViewClient turns a SCENE_FETCHQUEUE URL into message 257, which
 * carries the encoded queue. Message 257 decodes that queue from Base64 into a JSON array and, for
 * each entry, uses reflection to invoke a public method of the client named by func. The client is
 * held weakly, so messages that arrive after it is collected do nothing.
 */
package com.xiaomi.gamecenter.sdk.web.webview.client;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.utils.Base64Util;
import com.xiaomi.gamecenter.sdk.web.webview.WebHandlers;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsMessageHandler extends Handler {
    public static Invoker patchInvoker;
    /**
     * Weak, so pending messages do not keep the client alive.
     */
    private WeakReference<WebViewClient> clientRef;

    /**
     * Handler() binds to the current thread's looper, so construction must happen on a looper
     * thread.
     */
    public JsMessageHandler(WebViewClient client) {
        this.clientRef = new WeakReference<>(client);
    }

    public void handleMessage(Message msg) {
        if (PatchDispatcher.dispatch(new Object[]{msg}, this, patchInvoker, false, 2140, new Class[]{Message.class}, Void.TYPE).handled) {
            return;
        }
        super.handleMessage(msg);
        // Checked before any message type, so even 256 is dropped once the client is gone.
        if (this.clientRef.get() == null || msg == null) {
            return;
        }
        final WebView webView;
        switch (msg.what) {
            case 256:
                webView = (WebView) msg.obj;
                if (webView == null) {
                    return;
                }
                // The delay and the run use the handler from WebHandlers, not this one. The
                // WebView is held by the task until it runs.
                WebHandlers.getHandler().postDelayed(new Runnable() {
                    public static Invoker patchInvoker;

                    public void run() {
                        if (PatchDispatcher.dispatch(new Object[0], this, patchInvoker, false, 2141, new Class[0], Void.TYPE).handled) {
                            return;
                        }
                        Logger.debug("load:javascript:JsBridge._fetchQueue();");
                        if (webView != null) {
                            try {
                                webView.loadUrl("javascript:JsBridge._fetchQueue();");
                            } catch (Exception e) {
                                Log.w("", "", e);
                            }
                        }
                    }
                }, 50);
                return;
            case 257:
                webView = (WebView) msg.obj;
                String messageJson = msg.getData().getString("url");
                // Each queued message names a client method that is invoked by reflection
                try {
                    // Decoded bytes become text in the default charset and must parse as a JSON
                    // array. Otherwise the JSONException below ends the whole message.
                    String res = new String(Base64Util.decode(messageJson));
                    JSONArray array = new JSONArray(res);
                    Logger.debug(array.toString());
                    int len = array.length();
                    Class clientClass = clientRef.get().getClass();
                    int i = 0;
                    while (i < len) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        Logger.debug(jsonObject.toString());
                        String msgType = jsonObject.optString("__msg_type");
                        Logger.debug(msgType);
                        // func and params are required. A missing one throws JSONException, which
                        // stops this entry and all later ones, unlike failures inside the inner
                        // try.
                        String name = jsonObject.getString("func");
                        JSONObject params = jsonObject.getJSONObject("params");
                        try {
                            // The target must be a public method of the client's class or its
                            // supertypes, with parameters WebView, String, String and JSONObject.
                            Method method = clientClass.getMethod(name, new Class[]{WebView.class, String.class, String.class, JSONObject.class});
                            method.setAccessible(true);
                            // call entries pass __callback_id as the third argument, and event
                            // entries pass __event_id; the second argument is always the string
                            // callback. Entries of any other type are looked up but not invoked.
                            if ("call".equalsIgnoreCase(msgType)) {
                                String callbackName = "callback";
                                String callbackId = jsonObject.optString("__callback_id");
                                Logger.debug("callbackId:" + callbackId);
                                method.invoke(this.clientRef.get(), new Object[]{webView, callbackName, callbackId, params});
                            } else if ("event".equalsIgnoreCase(msgType)) {
                                String callbackName = "callback";
                                String eventId = jsonObject.optString("__event_id");
                                Logger.debug("eventId:" + eventId);
                                method.invoke(this.clientRef.get(), new Object[]{webView, callbackName, eventId, params});
                            }
                        } catch (Throwable e2) {
                            Log.w("", "", e2);
                        }
                        i++;
                    }
                    return;
                } catch (JSONException ex) {
                    Log.w("", "", ex);
                    return;
                }
            default:
                return;
        }
    }
}
