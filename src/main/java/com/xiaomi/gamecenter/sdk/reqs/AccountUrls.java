/*
 * Supplies account-service and risk-page URLs, choosing staging or production hosts through
 * LogConfig.isStaging() on every call rather than caching the choice. Each method, including the
 * private base-host helper, first offers the call to the dispatcher and returns its result when
 * handled. Otherwise accountInitUrl and roleInfoUploadUrl append fixed paths to accountBaseUrl,
 * while riskSafeUrl picks a complete page address of its own.
 */
package com.xiaomi.gamecenter.sdk.reqs;

import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.log.LogConfig;

public class AccountUrls {
    public static Invoker dispatcher;

    public static String accountInitUrl() {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[0], null, dispatcher, true, 989, new Class[0], String.class);
        if (dispatchResult.handled)
            return (String)dispatchResult.result;
        // In production this yields the account host followed by /migc-sdk-init/accountInit. A
        // handled dispatch inside accountBaseUrl changes this URL and the role upload URL
        // together.
        return accountBaseUrl() + "/migc-sdk-init/accountInit";
    }

    public static String riskSafeUrl() {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[0], null, dispatcher, true, 990, new Class[0], String.class);
        if (dispatchResult.handled)
            return (String)dispatchResult.result;
        // Both variants end in '?', so whatever a caller appends becomes the query string.
        return LogConfig.isStaging() ? "http://web-staging.example/v2/risk-safe/index.html?" : "https://static-assets.example/game/newAct/risk-safe/index.html?";
    }

    public static String roleInfoUploadUrl() {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[0], null, dispatcher, true, 991, new Class[0], String.class);
        if (dispatchResult.handled)
            return (String)dispatchResult.result;
        return accountBaseUrl() + "/migc-sdk-account/role-info/upload";
    }

    private static String accountBaseUrl() {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[0], null, dispatcher, true, 986, new Class[0], String.class);
        if (dispatchResult.handled)
            return (String)dispatchResult.result;
        return LogConfig.isStaging() ? "http://account-staging.example" : "https://account.example";
    }
}
