/*
 * Session-scoped report model with a fixed event id, a token, a session id and a millisecond
 * timestamp sent as "time". The constructor fills appInfo with the package name and takes a random
 * slice of an MD5 hex digest, passing the slice and its "start.length" description to two setters.
 * toString replaces the nested ext and appInfo objects with their JSON text, then flattens
 * everything into a URL-encoded form string of non-empty values.
 */
package com.xiaomi.gamecenter.reportsdk.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.xiaomi.gamecenter.reportsdk.util.Md5Util;
import com.xiaomi.gamecenter.reportsdk.util.RandomUtil;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class SdkReportData extends ReportData {
    /**
     * token
     */
    public String token;

    public String sessionId;

    @SerializedName("time")
    public String time;

    public SdkReportData(Context context) {
        super(context);
        setEventId("xmsdk");

        // sessionId is still null at this point because setSessionId can only be called after
        // construction, so the hashed text is imei followed by "_null".
        String src = imei + "_" + sessionId;
        String md5 = Md5Util.md5Hex(src.getBytes());

        // random substring of the hash, plus its "start.length" description
        int start = RandomUtil.randomInt(20);
        // The length is drawn from the characters left after start; for example, start 5 and
        // length 8 take digest characters 5 to 12 and give lengthInfo "5.8".
        int length = RandomUtil.randomInt(md5.length() - start);
        String encodedPayload = md5.substring(start, start + length);
        String lengthInfo = start + "." + length;
        setEncodedPayload(encodedPayload);
        setLengthInfo(lengthInfo);

        appInfo = new AppInfo2();
        long now = System.currentTimeMillis();
        // Stored as a decimal string of epoch milliseconds, so the Map<String,String> flattening
        // reads it directly.
        time = now + "";
        appInfo.packageName = context.getPackageName();
    }

    public String getToken() {
        return token;
    }

    /**
     * 设置sessionId
     *
     * @param sessionId sessionId
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void onSessionStart(String sessionId) {

    }

    public void onSessionEnd(String sessionId) {

    }

    public void onSessionError(String sessionId) {

    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setEncodedPayload(String payload) {

    }

    /**
     * 设置参数字段的长度信息
     *
     * @param lengthInfo 格式化后的值, 分隔符为"."
     */
    public void setLengthInfo(String lengthInfo) {

    }

    public void onSignReady(String signature) {

    }

    public void onSignFailed(String error) {

    }

    /**
     * Same flattening as ReportData.toString, except nested objects are first replaced by their
     * JSON text so every value parses as a string.
     */
    @Override
    public String toString() {
        String json = this.toJsonString();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
            // the ext object is sent as a JSON string
            JSONObject ext = jsonObject.optJSONObject("ext");
            // ext is not one of this model's fields, so the else branch stores an empty string,
            // which the loop skips.
            if (ext != null) {
                jsonObject.put("ext", ext.toString());
            } else {
                jsonObject.put("ext", "");
            }
            JSONObject appInfoJson = jsonObject.optJSONObject("appInfo");
            // The constructor sets appInfo, so unless it is replaced it arrives here as an object
            // and is sent as its JSON text.
            if (appInfoJson != null) jsonObject.put("appInfo", appInfoJson.toString());
            json = jsonObject.toString();
        } catch (Throwable e) {
            if (jsonObject != null) {
                jsonObject.remove("ext");
            }
            e.printStackTrace();
        }
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        Map<String, String> params = gson.fromJson(json, type);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // "&" is added only before a non-empty value, so skipped entries leave no stray
            // separators.
            if (sb.length() > 0 && !TextUtils.isEmpty(entry.getValue())) {
                sb.append("&");
            }
            if (!TextUtils.isEmpty(entry.getValue())) {
                sb.append(entry.getKey());
                sb.append("=");
                try {
                    sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                } catch (Throwable e) {
                    sb.append("");
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

}
