package com.xiaomi.gamecenter.sdk.entry;

import org.json.JSONObject;

/** The user's VIP state, as the VIP endpoint's data object. */
public class VipInfo {
    private final JSONObject data;

    /**
     * Keeps the object itself, so later changes to it show through getData.
     */
    public VipInfo(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }
}
