/*
 * Holds named string constants (key names, a URI scheme, a file prefix and suffix, a separator and
 * keys) plus one method that builds the real-name landing page URL. The fields are public, static
 * and not final, so every reader sees whatever value was last assigned to them. Only
 * realNameLandUrl consults the dispatcher; the fields are plain values read directly.
 */
package com.xiaomi.gamecenter.sdk.reqs;

import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.log.LogConfig;

public final class AppConstants {
    public static Invoker dispatcher;

    public static String exchangeScheme = "migamecenter://acc_exchange";

    public static String sessionKey = "session";

    public static String keyName = "key";

    public static String uidKey = "uid";

    public static String midKey = "mid";

    public static String tKey = "t";

    public static String nickNameKey = "nickName";

    public static String akeyKey = "akey";

    public static String migameSuffix = ".migame";

    public static String separator = "_____";

    public static String walleSdkTokenKey = "waligamesdktoken";

    public static String gameSdkKeyName = "migc_game_sdkkey";

    public static String KEY_TOKEN = "token";

    public static String KEY_TYPE = "type";

    public static String KEY_OPTIONAL_INFO = "optionalInfo";

    /** Name prefix of the local account files. */
    public static String filePrefix = "migc_";

    /** Key of the local account files (placeholder). */
    public static String cipherKey = "REPLACE_WITH_KEY";

    /** Transport key of the init request and answer (placeholder, shared with the server). */
    public static String REQUEST_KEY = "REPLACE_WITH_KEY";

    /**
     * As with the AccountUrls helpers, a handled dispatch replaces the whole URL. Otherwise the
     * staging flag is read anew on each call.
     */
    public static final String realNameLandUrl() {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[0], null, dispatcher, true, 1012, new Class[0], String.class);
        if (dispatchResult.handled)
            return (String)dispatchResult.result;
        // Both variants carry the same hideTitleBar and refresh query parameters; only the host
        // and path prefix differ.
        return LogConfig.isStaging() ? "http://web-staging.example/sdk-fe/realname-land/index.html?hideTitleBar=1&refresh=true" : "https://static-assets.example/game/newAct/realname-land/index.html?hideTitleBar=1&refresh=true";
    }
}
