package com.xiaomi.gamecenter.sdk.entry;

/**
 * One pay method in the pay list: its logo (drawable id, 0 for none) and its name.
 */
public class PaymentItem {
    private final int logoRes;
    private final String name;

    public PaymentItem(int logoRes, String name) {
        this.logoRes = logoRes;
        this.name = name;
    }

    /**
     * Returns 0 for no logo, and 0 is never a valid resource id.
     */
    public int getLogoRes() {
        return logoRes;
    }

    public String getName() {
        return name;
    }
}
