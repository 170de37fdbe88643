/*
 * Callbacks for an operation's start, finish and error stages.
 */
package com.xiaomi.gamecenter.sdk.stat;

public interface LifecycleListener {
    void onStart();

    void onFinish();

    void onError();
}
