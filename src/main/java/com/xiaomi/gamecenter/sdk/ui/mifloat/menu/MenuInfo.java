package com.xiaomi.gamecenter.sdk.ui.mifloat.menu;

import org.json.JSONObject;

/** The float menu as the menu endpoint answered it. */
public class MenuInfo {
    private final JSONObject json;

    private MenuInfo(JSONObject json) {
        this.json = json;
    }

    /**
     * A null JSON gives null, not an empty MenuInfo. The object is kept as given, not copied.
     */
    public static MenuInfo fromJson(JSONObject json) {
        return json == null ? null : new MenuInfo(json);
    }

    public JSONObject getJson() {
        return json;
    }
}
