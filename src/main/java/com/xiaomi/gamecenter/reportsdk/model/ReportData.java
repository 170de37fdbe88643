/*
 * Base report model. The constructor pulls device parameters from the ApiClient held by
 * ReportManager, and report() passes the object to ReportManager. toString turns the Gson JSON of
 * the public fields into a URL-encoded query string of non-empty values. Subclasses set the event
 * id and appInfo, and some override the serialization.
 */
package com.xiaomi.gamecenter.reportsdk.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.xiaomi.gamecenter.reportsdk.ApiClient;
import com.xiaomi.gamecenter.reportsdk.ReportManager;
import com.xiaomi.gamecenter.reportsdk.ReportType;
import com.xiaomi.gamecenter.reportsdk.util.RandomUtil;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Map;

public class ReportData {
    public String eventId;

    public AppInfo2 appInfo;

    /**
     * Defaults to STATISTICS. Setting it to null, as BidReportData does, keeps it out of Gson's
     * output.
     */
    public ReportType reportType = ReportType.STATISTICS;

    /**
     * imei
     */
    @SerializedName("IMEI")
    public String imei;

    @SerializedName("3gmac")
    public String gmac;

    public ReportData(Context context) {
        ApiClient apiClient = ReportManager.getInstance().getApiClient();
        // Without an ApiClient, imei and gmac stay null and are left out of the serialized output.
        if (apiClient != null) {
            String ver = apiClient.getParam("ver");
            imei = apiClient.getParam("imei");
            String carrier = apiClient.getParam("carrier");
            gmac = apiClient.getParam("gmac");
            String ua = apiClient.getParam("ua");
        }

        RandomUtil.generateId();
        String rId = RandomUtil.counter + "";
    }

    public String getEventId() {
        return eventId;
    }

    public AppInfo2 getAppInfo() {
        return appInfo;
    }

    public ReportType getReportType() {
        return reportType;
    }

    public void report() {
        ReportManager.getInstance().report(this);
    }

    /**
     *
     * @param eventId 消息ID
     */
    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void onBeforeReport(String body) {

    }

    public void onAfterReport(String body) {

    }

    public void setReportType(ReportType reportType) {
        this.reportType = reportType;
    }

    /**
     * Gson writes public and private instance fields of the runtime class, including subclass
     * fields, and skips null ones.
     */
    public String toJsonString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @Override
    public String toString() {
        String json = this.toJsonString();
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        // Every field has to read as a JSON string or primitive. A non-null nested appInfo object
        // makes this parse throw, which is why the subclasses turn it into text first.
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
                    // Spaces become "+" and reserved characters become percent escapes; for
                    // example, "a b&c" is written as "a+b%26c".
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
