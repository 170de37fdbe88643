package com.xiaomi.gamecenter.sdk.web.webview.client;

/**
 * A page helper handed to BridgeWebViewClient by its creator; the client only keeps it.
 */
public interface PageHelper {
}
