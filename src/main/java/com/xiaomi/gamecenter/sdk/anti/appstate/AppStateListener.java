package com.xiaomi.gamecenter.sdk.anti.appstate;

public interface AppStateListener {

    void onStateChanged(String tag, String tag2);

}
