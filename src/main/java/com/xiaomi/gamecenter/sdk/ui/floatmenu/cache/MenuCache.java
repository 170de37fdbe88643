package com.xiaomi.gamecenter.sdk.ui.floatmenu.cache;

import com.xiaomi.gamecenter.sdk.GameSdk;
import com.xiaomi.gamecenter.sdk.support.PrefsHelper;

/** Keeps the last float-menu answer per app id. */
public class MenuCache {
    /**
     * The key is "menu_" plus the app id; a null app id gives "menu_null".
     */
    public static void save(String appId, String base64Body) {
        PrefsHelper.putString(GameSdk.getContext(), "menu_" + appId, base64Body);
    }
}
