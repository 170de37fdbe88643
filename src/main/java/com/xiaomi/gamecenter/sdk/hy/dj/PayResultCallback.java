package com.xiaomi.gamecenter.sdk.hy.dj;

/**
 * Result of an order query: onSuccess with the purchase's pay result, or onResult with a code and
 * its message (or the order data).
 */
public interface PayResultCallback {
    void onSuccess(String payResult);

    void onResult(int code, String message);
}
