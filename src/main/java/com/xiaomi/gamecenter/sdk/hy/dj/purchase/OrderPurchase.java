package com.xiaomi.gamecenter.sdk.hy.dj.purchase;

/**
 * A purchase made through an order id; the only kind OrderQueryFragment queries.
 */
public class OrderPurchase extends Purchase {
}
