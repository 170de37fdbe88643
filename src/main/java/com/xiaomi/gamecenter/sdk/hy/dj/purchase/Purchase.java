package com.xiaomi.gamecenter.sdk.hy.dj.purchase;

import java.io.Serializable;

/**
 * A purchase being paid; it carries the pay result once the order is known to be paid.
 */
public abstract class Purchase implements Serializable {
    /**
     * Part of the serialized form, so renaming or retyping it breaks purchases that were already
     * serialized.
     */
    private String payResult;

    public String getPayResult() {
        return payResult;
    }

    public void setPayResult(String payResult) {
        this.payResult = payResult;
    }
}
