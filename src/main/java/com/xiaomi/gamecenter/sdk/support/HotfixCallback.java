package com.xiaomi.gamecenter.sdk.support;

public interface HotfixCallback {
    void onResult(boolean loadSuccess, PatchInfo patchInfo);

    void onError(Throwable throwable, String msg);

    void onMessage(String type, String msg);
}
