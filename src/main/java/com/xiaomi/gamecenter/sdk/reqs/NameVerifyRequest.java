/*
 * Builds a GET query for the real-name check and sends it through HttpRequest. nameVerifyUrl picks
 * the endpoint by LogConfig.isStaging(), and execute appends the encoded query to that endpoint.
 * Both methods first offer the call to PatchDispatcher, and when the dispatch is handled its
 * result is returned in place of the built one.
 */
package com.xiaomi.gamecenter.sdk.reqs;

import android.content.Context;

import com.xiaomi.gamecenter.sdk.DeviceInfo;
import com.xiaomi.gamecenter.sdk.log.LogConfig;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.HttpRequest;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

import java.net.URLEncoder;

/**
 * Asks the real-name server whether the user is verified. Runs synchronously; the caller is
 * already on a worker thread.
 */
public class NameVerifyRequest {
    /**
     * Both methods hand this to PatchDispatcher: the static nameVerifyUrl passes no instance,
     * while execute passes this.
     */
    public static Invoker dispatcher;
    private final String actionType;
    private final String appId;
    private final String uid;
    private final String session;
    private final String openId;

    public NameVerifyRequest(Context ctx, String actionType, String appId, String uid, String session, String openId) {
        this.actionType = actionType;
        this.appId = appId;
        this.uid = uid;
        this.session = session;
        this.openId = openId;
    }

    public static String nameVerifyUrl() {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[0], null, dispatcher, true, 690, new Class[0], String.class);
        if (dispatchResult.handled) {
            return (String) dispatchResult.result;
        }
        // The property is read on every call, so changing gamesdk.env switches the endpoint
        // without a new request object.
        return LogConfig.isStaging() ? "http://anti-addiction-staging.example/anti-addiction/nameVerify"
                : "https://anti-addiction.example/anti-addiction/nameVerify";
    }

    /**
     * Returns the raw JSON answer, or null when the server gives no 200 answer.
     */
    public String execute() throws Exception {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[0], this, dispatcher, false, 691, new Class[0], String.class);
        if (dispatchResult.handled) {
            return (String) dispatchResult.result;
        }
        // Seven pairs in a fixed order: the constructor's values, the device user agent and a
        // fixed SDK version string.
        String[][] params = {{"devAppId", appId}, {"fuid", uid}, {"openId", openId}, {"session", session},
                {"actionType", actionType}, {"ua", DeviceInfo.userAgent}, {"sdkVersion", "SDK_MI_SP_3.4.3"}};
        StringBuilder query = new StringBuilder();
        for (String[] param : params) {
            if (query.length() > 0) {
                query.append('&');
            }
            // Keys are appended raw and values are URL-encoded as UTF-8, with a null value
            // becoming empty. With appId 42 and a null uid, the query starts
            // devAppId=42&fuid=&openId=. The ampersand goes before every pair but the first, since
            // the builder is empty only before the first append.
            query.append(param[0]).append('=').append(param[1] == null ? "" : URLEncoder.encode(param[1], "UTF-8"));
        }
        return new HttpRequest(nameVerifyUrl() + "?" + query).execute();
    }
}
