/*
 * Robolectric tests of SdkWebView's bridge between a WebView and a WebEventListener. After
 * initWebView, the tests take the WebViewClient and WebChromeClient from the view's Robolectric
 * shadow and call them directly, as a WebView would. Custom-scheme URLs are consumed and routed to
 * the bridge queue, the listener, a toast or a fallback. Ordinary URLs load in the same view, and
 * chrome events are passed on. The listener records one line per event, so the tests check both
 * which events reach it and in what order.
 */
package com.xiaomi.gamecenter.sdk.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xiaomi.gamecenter.sdk.web.webview.SdkWebView;
import com.xiaomi.gamecenter.sdk.web.webview.client.WebEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    private final List<String> calls = new ArrayList<>();

    /**
     * onWebClose, onWebReady and onLoadResource record nothing, so they never show up in calls.
     */
    private final WebEventListener listener = new WebEventListener() {
        public void onWebClose() { }
        public boolean onJsConfirm(WebView v, String u, String m, JsResult r) { calls.add("confirm " + m); return true; }
        public boolean onJsAlert(WebView v, String u, String m, JsResult r) { calls.add("alert " + m); return true; }
        public void onProgressChanged(WebView v, int p) { calls.add("progress " + p); }
        public void onWebReady() { }
        public void onReceivedTitle(WebView v, String t) { calls.add("title " + t); }
        public void onPageStarted(WebView v, String u, Bitmap f) { calls.add("started " + u); }
        public void onPageFinished(WebView v, String u) { calls.add("finished " + u); }
        public void onLoadResource(WebView v, String u) { }
        public void onReceivedIcon(WebView v, Bitmap i) { calls.add("icon"); }
        public void onJsCallback(String r) { calls.add("callback " + r); }
        public void onFallback() { calls.add("fallback"); }
    };

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job: the bridge routes page URLs: queue fetch, script result, links, fallbacks; chrome events reach the listener. */
    @Test
    public void routesUrlsAndChromeEvents() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SdkWebView sdk = new SdkWebView(a);
        a.setContentView(sdk);
        sdk.initWebView(listener, null, "test", null);
        WebView wv = sdk.getWebView();
        WebViewClient client = shadowOf(wv).getWebViewClient();

        // A dispatch_message URL is consumed and only schedules the queue fetch.
        assertTrue(client.shouldOverrideUrlLoading(wv, "migamecenter://dispatch_message/"));
        idle();
        // The fetch script has not loaded after idle() alone but has after 50 ms of looper time,
        // so the fetch is posted with a delay above 0 and at most 50 ms.
        assertNotEquals("javascript:JsBridge._fetchQueue();", shadowOf(wv).getLastLoadedUrl());
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("javascript:JsBridge._fetchQueue();", shadowOf(wv).getLastLoadedUrl());

        // a queue naming an unknown client method, and a queue that is not JSON: both logged, nothing thrown
        String queue = "[{\"__msg_type\":\"call\",\"func\":\"nope\",\"params\":{},\"__callback_id\":\"cb_1\"}]";
        String prefix = "migamecenter://private/setresult/SCENE_FETCHQUEUE&";
        // A setresult URL carries the fetched queue, Base64 without line breaks, after the
        // SCENE_FETCHQUEUE& prefix; both the unknown call and the invalid JSON are still consumed.
        assertTrue(client.shouldOverrideUrlLoading(wv, prefix + Base64.encodeToString(queue.getBytes(), Base64.NO_WRAP)));
        assertTrue(client.shouldOverrideUrlLoading(wv, prefix + Base64.encodeToString("[{oops".getBytes(), Base64.NO_WRAP)));
        idle();

        // verify?result=success reaches the listener as onJsCallback("success"), the first
        // recorded call.
        assertTrue(client.shouldOverrideUrlLoading(wv, "migamesdk://verify?result=success"));
        // The url is percent-encoded twice (%253A becomes %3A, then :), and the toast shows it
        // fully decoded.
        assertTrue(client.shouldOverrideUrlLoading(wv,
                "migamesdk://verify?fullScreenWebUrl=https%253A%252F%252Fpage.example%252Fa%253Fb%253D1"));
        assertEquals("此: https://page.example/a?b=1", ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(wv, "migamecenter://open?id=1"));
        // Other migamecenter links are consumed and shown in a toast with a label.
        assertEquals("游戏中心: migamecenter://open?id=1", ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(wv, "mibicenter://pay"));
        assertTrue(client.shouldOverrideUrlLoading(wv, "weixin://pay?x=1"));
        // A weixin link is consumed, and its raw url is shown in a toast.
        assertEquals("weixin://pay?x=1", ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(wv, "https://page.example/next"));
        // Ordinary https links are consumed too, then loaded into this same web view.
        assertEquals("https://page.example/next", shadowOf(wv).getLastLoadedUrl());

        client.onPageStarted(wv, "https://page.example/p", null);
        // onPageStarted stores the url getUrl returns and passes the event on to the listener.
        assertEquals("https://page.example/p", sdk.getUrl());
        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 40);
        shadowOf(wv).getWebChromeClient().onReceivedTitle(wv, "T");
        assertTrue(shadowOf(wv).getWebChromeClient().onJsAlert(wv, "u", "hi", null));
        assertTrue(shadowOf(wv).getWebChromeClient().onJsConfirm(wv, "u", "ok?", null));
        shadowOf(wv).getWebChromeClient().onReceivedIcon(wv, null);
        // Exactly one fallback is recorded, from the URL routing, before the page-started event.
        assertEquals("[callback success, fallback, started https://page.example/p, progress 40, title T, alert hi, "
                + "confirm ok?, icon]", calls.toString());
    }

    @Test
    public void loadErrorShowsErrorPageThatFinishKeeps() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SdkWebView sdk = new SdkWebView(a);
        // Not attached to any window here, unlike in the first test.
        sdk.initWebView(listener, null, "test", null);
        WebView wv = sdk.getWebView();
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // The legacy onReceivedError with a host-lookup error, then onPageFinished for the same
        // url.
        client.onReceivedError(wv, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://page.example/p");
        client.onPageFinished(wv, "https://page.example/p");
        // The failed load hides the web view and shows the error view, which the test expects as
        // SdkWebView's third child.
        assertEquals(View.GONE, wv.getVisibility());
        View error = ((ViewGroup) sdk).getChildAt(2);
        assertEquals(View.VISIBLE, error.getVisibility());
        // Only onPageFinished reaches the listener; no error or started event is recorded.
        assertEquals("[finished https://page.example/p]", calls.toString());
    }
}
