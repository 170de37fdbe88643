/*
 * Builds a JSON string that describes the game, the device and the current session. buildInfoJson
 * fills a top-level object with app, package, channel, model and game version fields, then nests a
 * "statInfo" object with network, OS, locale, timezone and session fields, and returns the whole
 * thing serialized. Both methods first offer the call to PatchDispatcher with the shared static
 * patchInvoker, and they return the patch's result when it handles the call. emptyIfNull turns
 * null or empty strings into "", so org.json keeps the key instead of dropping it on a null value.
 */
package com.xiaomi.gamecenter.sdk.stat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.DeviceInfo;
import com.xiaomi.gamecenter.sdk.GameSdk;
import com.xiaomi.gamecenter.sdk.SessionInfo;
import com.xiaomi.gamecenter.sdk.reqs.ReqInit;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.utils.Base64Util;
import com.xiaomi.gamecenter.sdk.utils.OSUtils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientInfoBuilder {
    /**
     * Every PatchDispatcher.dispatch call in this class receives this field; being public static,
     * it is shared by all callers.
     */
    public static Invoker patchInvoker;

    public static String buildInfoJson(Context context) throws JSONException {
        // A loaded patch may take over this call and supply the result.
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{context}, null, patchInvoker, true, 959, new Class[]{Context.class}, String.class);
        if (dispatchResult.handled) {
            return (String) dispatchResult.result;
        }
        int versionCode;
        String versionName;
        String baseVersionPart;
        Locale locale;
        JSONObject json = new JSONObject();
        // Long.parseLong is not caught, so a missing or non-numeric app id throws
        // NumberFormatException out of this method.
        json.put("devAppId", Long.parseLong(GameSdk.getInstance().getAppInfo().getAppId()));
        if (!TextUtils.isEmpty(DeviceInfo.getOaid())) {
            // The OAID's UTF-8 bytes are Base64-encoded, and that Base64 text is encoded once
            // more, so the stored value is Base64 of Base64; the key is left out when the OAID is
            // empty.
            String encodedOaid = Base64Util.encode(DeviceInfo.getOaid().getBytes(StandardCharsets.UTF_8));
            encodedOaid = Base64Util.encode(encodedOaid.getBytes(StandardCharsets.UTF_8));
            json.put("oaid", encodedOaid);
        }
        json.put("gamePackageName", context.getPackageName());
        json.put("channel", emptyIfNull(DeviceInfo.getChannel(context)));
        json.put("fuid", SessionInfo.getFuid());
        json.put("sdkType", 2);
        json.put("sdkVersion", "SDK_MI_SP_3.4.3");
        json.put("unionId", "");
        json.put("model", Build.MODEL);
        json.put("ua", DeviceInfo.userAgent);
        PackageManager packageManager = context.getPackageManager();
        // If the package lookup fails, only a stack trace is printed: both game version keys are
        // absent, and the rest of the JSON is still built.
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
            json.put("gameVersionCode", versionCode);
            json.put("gameVserionName", emptyIfNull(versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        JSONObject statInfo = new JSONObject();
        statInfo.put("ua", DeviceInfo.userAgent);
        statInfo.put("network", emptyIfNull(DeviceInfo.networkType));
        statInfo.put("android", Build.VERSION.RELEASE);
        OSUtils.ROM rom = OSUtils.getRom();
        StringBuilder sb = new StringBuilder();
        sb.append(rom.name());
        // versionPart starts as "" and also serves as the empty fallback for the base version, so
        // the os string is name, optional "|base", optional "|version": for example name X, base
        // 10, version "V12" gives "X|10|V12", while base -1 and version null give just "X".
        String versionPart = "";
        if (rom.getBaseVersion() >= 0) {
            baseVersionPart = "|" + rom.getBaseVersion();
        } else {
            baseVersionPart = versionPart;
        }
        sb.append(baseVersionPart);
        if (rom.getVersion() != null) {
            versionPart = "|" + rom.getVersion();
        }
        sb.append(versionPart);
        statInfo.put("os", sb.toString());
        // Region and language come from the app's resource configuration, not from
        // Locale.getDefault().
        locale = context.getResources().getConfiguration().locale;
        statInfo.put("region", locale.getCountry());
        statInfo.put("lang", locale.getLanguage());
        statInfo.put("carrier", emptyIfNull(DeviceInfo.carrier));
        // Passing false asks for the short standard-time name, even while daylight saving is in
        // effect.
        statInfo.put("timezone", emptyIfNull(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)));
        // Here fuid is stored as a string, while the top-level "fuid" takes getFuid's value as
        // returned.
        statInfo.put("fuid", String.valueOf(SessionInfo.getFuid()));
        statInfo.put("clientVersion", DeviceInfo.getClientVersion(context));
        statInfo.put("localTime", String.valueOf(System.currentTimeMillis()));
        // Unlike "channel", this value is not passed through emptyIfNull.
        statInfo.put("cid", DeviceInfo.getChannel(context));
        statInfo.put("devAppId", Long.parseLong(GameSdk.getInstance().getAppInfo().getAppId()));
        statInfo.put("sdkType", 2);
        statInfo.put("sdkJarVersion", "SDK_MI_SP_3.4.3");
        statInfo.put("sdkServiceVersion", ReqInit.getPackageVersion(context, DeviceInfo.servicePackageName));
        statInfo.put("extra", emptyIfNull(SessionInfo.getExtra()));
        statInfo.put("sessionId", emptyIfNull(SessionInfo.getSessionId()));
        // This unionId repeats the session id, while the top-level unionId is always the empty
        // string.
        statInfo.put("unionId", emptyIfNull(SessionInfo.getSessionId()));
        json.put("statInfo", statInfo);
        return json.toString();
    }

    private static String emptyIfNull(String str) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{str}, null, patchInvoker, true, 960, new Class[]{String.class}, String.class);
        if (dispatchResult.handled) {
            return (String) dispatchResult.result;
        }
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        return str;
    }
}
