/*
 * Fetches the floating-menu configuration for one app over HTTP and turns the JSON reply into a
 * MenuInfo. The constructor captures the app info and the staging flag. fetchMenu builds the query
 * from the app id and DeviceInfo fields, performs a GET, caches a successful body in MenuCache as
 * Base64 under the app id, and parses it. Missing app info, an encoding error, a non-200 status,
 * an empty body or unparseable JSON all end in null.
 */
package com.xiaomi.gamecenter.sdk.reqs;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.DeviceInfo;
import com.xiaomi.gamecenter.sdk.entry.AppInfo2;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.log.LogConfig;
import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.ui.floatmenu.cache.MenuCache;
import com.xiaomi.gamecenter.sdk.ui.mifloat.menu.MenuInfo;
import com.xiaomi.gamecenter.sdk.utils.Base64Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class MiFloatMenuConfig {
    public static Invoker dispatcher;

    private static final String TAG = Logger.TAG_PREFIX + ".MiFloatMenuConfig";

    private AppInfo2 appInfo;

    private boolean isStaging = false;

    /**
     * The staging flag is read once here, so later changes in LogConfig do not affect this
     * instance. The context is not stored.
     */
    public MiFloatMenuConfig(Context context, AppInfo2 appInfo) {
        this.appInfo = appInfo;
        this.isStaging = LogConfig.isStaging();
    }

    public MenuInfo fetchMenu() {
        // Passes this instance and false, where the static helpers elsewhere pass null and true.
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[0], this, dispatcher, false, 1008, new Class[0], MenuInfo.class);
        if (dispatchResult.handled)
            return (MenuInfo)dispatchResult.result;
        if (this.appInfo == null)
            return null;
        StringBuilder urlStr = new StringBuilder();
        try {
            urlStr.append(this.isStaging ? "http://10.38.164.188/knights/contentapi/setting/sdk/menu/list?" : "https://menu-api.example/knights/contentapi/setting/sdk/menu/list?");
            // For app id 123 the query begins devAppId=123&imeiMd5=.
            urlStr.append("devAppId=" + this.appInfo.getAppId());
            urlStr.append("&imeiMd5=" + DeviceInfo.imeiMd5);
            urlStr.append("&imeiSha1=" + DeviceInfo.imeiSha1);
            urlStr.append("&sdkVersion=SDK_MI_SP_3.4.3");
            urlStr.append("&ua=" + URLEncoder.encode(DeviceInfo.userAgent, "UTF-8"));
        } catch (Exception e) {
            // A null DeviceInfo.userAgent makes URLEncoder.encode throw, which also ends here with
            // null.
            return null;
        }
        Logger.logWithTag(TAG, "Menu Info request=" + urlStr.toString());
        String menuBody = "";
        HttpURLConnection connection = null;
        try {
            URL menuUrl = new URL(urlStr.toString());
            connection = (HttpURLConnection)menuUrl.openConnection();
            connection.setDoOutput(false);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.setUseCaches(true);
            connection.setInstanceFollowRedirects(true);
            // With both limits at 2000 ms, a slow server costs up to about two seconds to connect
            // and two seconds per blocking read.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            connection.connect();
            // Only a 200 status has its body read; any other status leaves menuBody empty, which
            // the check below turns into null.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null)
                    menuBody = menuBody + line + "\n";
                reader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        Logger.logWithTag(TAG, "Menu Info response = " + menuBody);
        try {
            if (TextUtils.isEmpty(menuBody))
                return null;
            JSONObject menuJson = new JSONObject(menuBody);
            // Only a successful response is cached; the parsed menu is returned either way.
            if (menuJson.optInt("errCode") == 200)
                MenuCache.save(this.appInfo.getAppId(), Base64Util.encode(menuBody.getBytes()));
            Logger.logWithTag(TAG, "Menu Info Result=" + menuJson.toString());
            return MenuInfo.fromJson(menuJson);
        } catch (Exception e) {
            e.printStackTrace();
            // Invalid JSON, a failing cache write or a failing MenuInfo.fromJson all land here.
            return null;
        }
    }
}
