/*
 * Receives tagged log lines, lifecycle notices without arguments, and messages that carry a
 * success flag. HttpRequest.addParams calls logEvent for each parameter it stores.
 */
package com.xiaomi.gamecenter.sdk.support;

public interface PatchListener {
    void logEvent(String tag, String message);

    void onPause();

    void onResume();

    void onStart();

    void onProgress(boolean success, String message);

    void onResult(boolean success, String message);

    void onError(boolean success, String message);

    void onWarning(boolean success, String message);

    void onDebug(boolean success, String message);

    void onFinish();

    void onSkip(boolean success, String message);

    void onCancel();

    void onRetry();

}
