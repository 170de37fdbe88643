/*
 * Report model with a fixed event id that sends the device identifier under the JSON key "imei"
 * instead of the base class's "IMEI" and leaves out the report type. toString first replaces the
 * nested ext and appInfo objects with their JSON text. It then flattens the result into
 * URL-encoded key=value pairs and skips empty values.
 */
package com.xiaomi.gamecenter.reportsdk.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class BidReportData extends ReportData {

    /**
     * 上报imei
     */
    @SerializedName("imei")
    public String deviceImei;

    public BidReportData(Context context) {
        super(context);
        setEventId("bid522");
        // Moves the value to the field serialized as "imei". Clearing imei keeps Gson from also
        // writing "IMEI", because Gson omits null fields by default.
        deviceImei = imei;
        imei = null;
        // A null reportType is likewise left out of the JSON.
        setReportType(null);
        appInfo = new AppInfo2();
        appInfo.packageName = context.getPackageName();
    }

    public void onPreSend(String data) {
    }

    public void onPostSend(String data) {
    }

    public void onSendSuccess(String data) {
    }

    public void onSendFailed(String data) {
    }

    @Override
    public String toString() {
        String json = this.toJsonString();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
            // the ext object is sent as a JSON string
            JSONObject ext = jsonObject.optJSONObject("ext");
            // This model has no ext field, so the else branch stores an empty string, which the
            // loop below then skips.
            if (ext != null) {
                jsonObject.put("ext", ext.toString());
            } else {
                jsonObject.put("ext", "");
            }
            JSONObject appInfoJson = jsonObject.optJSONObject("appInfo");
            // Flattening into Map<String,String> needs string values; a nested appInfo object
            // would make that parse throw, so it is sent as its JSON text instead.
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
