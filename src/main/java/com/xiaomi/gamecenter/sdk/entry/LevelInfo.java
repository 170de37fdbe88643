package com.xiaomi.gamecenter.sdk.entry;

import org.json.JSONObject;

/** The user's level, as the level endpoint's data object. */
public class LevelInfo {
    private final JSONObject data;

    /**
     * Keeps the object itself, so later changes to it show through getData.
     */
    public LevelInfo(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }
}
