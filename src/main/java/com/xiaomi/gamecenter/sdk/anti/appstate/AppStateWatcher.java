package com.xiaomi.gamecenter.sdk.anti.appstate;

import android.app.Activity;

public interface AppStateWatcher {

    void setListener(AppStateListener appStateListener);

    String getTag();

    boolean start2();

    void finishActivities();

    Activity getTopActivity();
}
