package com.xiaomi.gamecenter.sdk.hy.dj.order;

/**
 * Events of a PurchaseOrder, delivered on the main thread.
 */
public interface OrderListener {
    void onFailure();

    void onError(int errorCode);

    /**
     * orderStatus is -1 when the status answer lacks it.
     */
    void onOrderStatus(int orderStatus, String transdata, String signature);

    /**
     * The pay type is known: poll every interval ms and give up after delay ms.
     */
    void startCountdown(String payType, long delay, long interval);
}
