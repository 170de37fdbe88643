package com.xiaomi.gamecenter.sdk.anti.model;

import org.json.JSONObject;

/**
 * One text of the anti-addiction alert and its place in the order.
 */
public class AntiMsgItem {
    private final String text;
    private final int order;

    public AntiMsgItem(JSONObject json) {
        // Missing keys give an empty text and order 0, never null.
        this.text = json.optString("text");
        this.order = json.optInt("order");
    }

    public String getText() {
        return text;
    }

    public int getOrder() {
        return order;
    }
}
