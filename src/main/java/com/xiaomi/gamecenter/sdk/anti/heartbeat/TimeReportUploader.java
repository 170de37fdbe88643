/*
 * Sends one time-usage report and turns the reply into a new ReportRecord. uploadTimeReport builds
 * a JSON body from the previous server timestamp, the elapsed time, user, device and app details,
 * and a signature over key values. It POSTs the body as "p=<json>" to the address from
 * getReportUrl. It returns null on a null response, a non-200 status, or a caught JSON or encoding
 * error. Both methods first offer the call to PatchDispatcher.
 */
package com.xiaomi.gamecenter.sdk.anti.heartbeat;

import android.content.Context;

import com.xiaomi.gamecenter.sdk.anti.appstate.AppStateManager;
import com.xiaomi.gamecenter.sdk.anti.model.AppInfo2;
import com.xiaomi.gamecenter.sdk.anti.model.DeviceInfo;
import com.xiaomi.gamecenter.sdk.anti.model.UserInfo;
import com.xiaomi.gamecenter.sdk.log.LogConfig;
import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.request.HttpClient;
import com.xiaomi.gamecenter.sdk.request.HttpResponse;
import com.xiaomi.gamecenter.sdk.request.QHttpRequest;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.utils.Base64Util;
import com.xiaomi.gamecenter.sdk.utils.CipherUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import vendor.common.channel.core.util.ContextUtils;

public class TimeReportUploader {
    public static Invoker patchInvoker;

    /**
     * userTime is sent as deltaTime. previousRecord, userInfo, deviceInfo and appInfo may each be
     * null, and their fields are then left out, or sent as 0 for the previous timestamp.
     */
    public static ReportRecord uploadTimeReport(Context ctx, ReportRecord previousRecord, UserInfo userInfo, DeviceInfo deviceInfo, AppInfo2 appInfo, String packageName, long userTime) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(
                new Object[]{ctx, previousRecord, userInfo, deviceInfo, appInfo, packageName, userTime},
                null, patchInvoker, true, 467,
                new Class[]{Context.class, ReportRecord.class, UserInfo.class, DeviceInfo.class, AppInfo2.class,
                        String.class, long.class}, ReportRecord.class);
        if (dispatchResult.handled) {
            return (ReportRecord) dispatchResult.result;
        }
        JSONObject json = new JSONObject();
        try {
            long serverTimeStamp = 0;
            if (previousRecord != null) {
                serverTimeStamp = previousRecord.getServerTimeStamp();
            }
            // Stays 0 when there is no user, and that 0 enters both the signature and the returned
            // record.
            long fuid = 0;
            json.put("serviceTimeStamp", serverTimeStamp);
            json.put("deltaTime", userTime);
            json.put("packageName", packageName);
            if (userInfo != null) {
                // A fuid that is not a number throws NumberFormatException, which the catch below
                // does not list, so it reaches the caller.
                fuid = Long.parseLong(userInfo.getFuid());
                json.put("fuid", fuid);
                json.put("openSession", userInfo.getOpenSession());
                json.put("openId", userInfo.getOpenId());
                json.put("pi", userInfo.getPi());
                json.put("visitor", userInfo.isVisitor() ? 1 : 0);
            }
            if (deviceInfo != null) {
                json.put("imei", deviceInfo.getImei());
                json.put("imsi", deviceInfo.getImsi());
                json.put("oaid", deviceInfo.getOaid());
                json.put("deviceNo", deviceInfo.getDeviceNo());
                json.put("ua", deviceInfo.getUa());
            }
            if (appInfo != null) {
                json.put("devAppId", appInfo.getDevAppId());
                json.put("isForceRealName", appInfo.isForceRealName());
                json.put("channel", ContextUtils.getChannel(ctx));
                json.put("isSingleSdk", appInfo.isSingleSdk());
            }
            json.put("sdkVersion", AppStateManager.getInstance().getSdkVersion());

            // The same clientTimeStamp value is sent in the body and mixed into the signature.
            long curr = System.currentTimeMillis();
            json.put("clientTimeStamp", curr);
            // The signing key depends only on whether staging is active.
            String key = LogConfig.isStaging() ? "YOUR_STAGING_SIGN_KEY" : "YOUR_RELEASE_SIGN_KEY";
            // The plaintext is plain string concatenation, because the long plus the String turns
            // into text. For example, userTime 60000, package "pkg", fuid 0 and curr 5 give
            // "60000pkg05".
            byte[] sign = CipherUtils.encrypt(userTime + packageName + fuid + curr, key.getBytes(StandardCharsets.UTF_8));
            // The encrypted bytes are Base64-encoded and then URL-encoded as UTF-8 before going
            // into the JSON.
            json.put("sign", URLEncoder.encode(Base64Util.encode(sign), "utf-8"));

            // The JSON text is appended as-is after "p="; only the signature inside it was
            // URL-encoded.
            String params = "p=" + json.toString();
            Logger.debug("MiAntiSDK", "report params for " + packageName);

            QHttpRequest request = QHttpRequest.create(getReportUrl(),
                    QHttpRequest.RequestMethod.POST, params.getBytes("UTF-8"), null, true);
            HttpClient httpClient = new HttpClient();
            HttpResponse httpResponse = httpClient.execute(request, false);
            // Only HTTP 200 is parsed; any other status falls through to return null.
            if (httpResponse != null && httpResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                byte[] responseBytes = httpResponse.getBody();
                // The String constructor uses the platform default charset to decode the response
                // bytes.
                String respStr = new String(responseBytes);
                Logger.debug("MiAntiSDK", "report response : " + respStr);

                json = new JSONObject(respStr);

                ReportRecord record = new ReportRecord(packageName);
                record.setFuid(fuid);
                record.setReported(false);
                // optInt and optLong give 0 for missing keys, so absent response fields become 0
                // rather than causing an error.
                record.setRetCode(json.optInt("retCode"));
                record.setLimitType(json.optInt("limitType"));
                // Converts nanoseconds to milliseconds, so the value is on the monotonic clock
                // rather than wall time.
                record.setReportTimeMs((System.nanoTime() / 1000000));
                record.setLeftMillis(json.optLong("leftMillis"));
                record.setServerTimeStamp(json.optLong("serverTimeStamp"));
                record.setTotalMillis(json.optLong("totalMillis"));
                // Derived locally; for example, totalMillis 5400000 with leftMillis 1800000 gives
                // usedMillis 3600000.
                record.setUsedMillis(record.getTotalMillis() - record.getLeftMillis());
                return record;
            }

        } catch (JSONException | UnsupportedEncodingException e) {

        }


        // Reached on a null response, a non-200 status, or a JSONException or
        // UnsupportedEncodingException caught above.
        return null;
    }

    /**
     * Chooses the staging or release endpoint with the same staging flag as the signing key,
     * unless the dispatcher supplies the address.
     */
    private static String getReportUrl() {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[0], null, patchInvoker, true, 468,
                new Class[0], String.class);
        if (dispatchResult.handled) {
            return (String) dispatchResult.result;
        }
        return LogConfig.isStaging() ? "http://anti-addiction-staging.example/anti-addiction/timeReportV2" : "https://anti-addiction.example/anti-addiction/timeReportV2";
    }
}
