/*
 * Callback through which VerifyWebFragment reports that its verification flow finished or was
 * cancelled.
 */
package com.xiaomi.gamecenter.sdk.verify;

public interface ResultCallback {
    void onFinish();
    void onCancel();
}
