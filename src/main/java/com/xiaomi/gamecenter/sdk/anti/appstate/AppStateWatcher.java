/*
 * Contract for tracking the top package and activity. After start(), changes are reported to the
 * listener that has been set.
 */
package com.xiaomi.gamecenter.sdk.anti.appstate;

import android.app.Activity;

public interface AppStateWatcher {

    void setListener(AppStateListener appStateListener);

    String getTopPackage();

    boolean start();

    void finishActivities();

    Activity getTopActivity();
}
