/*
 * Asks a remote notice service for the current fault notice for this game and turns the reply into
 * a FaultInfo. fetch builds a GET URL from the app id, the device hash fields and the user agent.
 * It downloads the body with two-second timeouts, parses it as JSON and hands it to
 * FaultInfo.fromJson. Any failure on that path ends in null rather than an exception. Whether the
 * debug or the release endpoint is used is settled when the fetcher is constructed.
 */
package com.xiaomi.gamecenter.sdk.notice.fault;

import android.content.Context;

import com.xiaomi.gamecenter.sdk.DeviceInfo;
import com.xiaomi.gamecenter.sdk.entry.AppInfo2;
import com.xiaomi.gamecenter.sdk.log.LogConfig;
import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 故障SDK端拉取信息
 */
public class FaultInfoFetcher {
    public static Invoker invoker;
    public AppInfo2 appInfo;
    /**
     * Read once from LogConfig in the constructor, so later changes to the log setting do not
     * switch endpoints.
     */
    private boolean debugMode = false;

    public FaultInfoFetcher(Context context, AppInfo2 appInfo) {
        this.appInfo = appInfo;
        debugMode = LogConfig.isDebug();
    }

    /**
     * Only the user agent is URL-encoded; the other values are appended as they are. If any step
     * throws, null is returned and fetch stops before any network call.
     */
    private String buildUrl() {
        StringBuilder builder = new StringBuilder();
        try {
            builder.append(debugMode ? "http://203.0.113.10:13101/gamesdk/notice/crash?"
                    : "https://crash-notice.example/gamesdk/notice/crash?");
            builder.append("devAppId=" + appInfo.getAppId());
            builder.append("&imeiMd5=" + DeviceInfo.imeiMd5);
            builder.append("&imeiSha1=" + DeviceInfo.imeiSha1);
            builder.append("&sdkVersion=SDK_MI_SP_3.4.3");

            builder.append("&sdkType=2");
            builder.append("&ua=" + URLEncoder.encode(DeviceInfo.userAgent, "UTF-8"));
        } catch (Exception e) {
            return null;
        }

        return builder.toString();
    }

    /**
     * Returns an empty string for a non-200 status or any exception. Otherwise it returns the body
     * with a newline after every line. The connection is disconnected in all cases.
     */
    private String fetchHttpContent(final String url) {
        String responseText = "";
        HttpURLConnection urlConnection = null;
        try {
            URL target = new URL(url);
            urlConnection = (HttpURLConnection) target.openConnection();
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(true);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setConnectTimeout(2 * 1000);
            urlConnection.setReadTimeout(2 * 1000);
            urlConnection.connect();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String inputLine = null;
                while ((inputLine = bufferedReader.readLine()) != null) {
                    responseText += inputLine + "\n";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return responseText;
    }

    public FaultInfo fetch() {
        DispatchResult result = PatchDispatcher.dispatch(new Object[0], this, invoker, false, 1040, new Class[0], FaultInfo.class);
        if (result.handled) {
            return (FaultInfo) result.result;
        }
        if (appInfo == null) {
            return null;
        }
        String requestUrl = buildUrl();
        if (requestUrl == null) {
            return null;
        }
        Logger.debug("Fault Info Request=" + requestUrl);
        String content = fetchHttpContent(requestUrl);
        try {
            // An empty body from a failed request makes the JSONObject constructor throw, so
            // network failures also end in the null return below.
            JSONObject faultJson = new JSONObject(content);
            return FaultInfo.fromJson(faultJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
