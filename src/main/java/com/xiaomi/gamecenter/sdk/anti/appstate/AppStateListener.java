/*
 * Callback for app switches. ServiceWatcher passes null for the side that did not change.
 */
package com.xiaomi.gamecenter.sdk.anti.appstate;

public interface AppStateListener {

    void onStateChanged(String backgroundPackage, String foregroundPackage);

}
