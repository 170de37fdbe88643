/*
 * A lazily created singleton that sends each report on ReportTaskRunner's "report" pool. The task
 * serializes the data once, calls its before and after hooks around a gzip POST, then hands the
 * status code to ReportDispatcher. The ApiClient is only held here for others to read.
 */
package com.xiaomi.gamecenter.reportsdk;

import com.xiaomi.gamecenter.reportsdk.callback.ReportDispatcher;
import com.xiaomi.gamecenter.reportsdk.model.ReportData;
import com.xiaomi.gamecenter.reportsdk.network.NetworkUtils;
import com.xiaomi.gamecenter.reportsdk.util.ReportTaskRunner;

import java.net.HttpURLConnection;

/**
 * Sends reports off the caller's thread and hands each result to ReportDispatcher.
 */
public class ReportManager {
    public volatile static ReportManager instance = null;

    private ApiClient apiClient;

    /**
     * Double-checked locking; the volatile field keeps another thread from seeing a half-built
     * instance.
     */
    public static ReportManager getInstance() {
        if (instance == null) {
            synchronized (ReportManager.class) {
                if (instance == null) {
                    instance = new ReportManager();
                }
            }
        }
        return instance;
    }

    /** https only: NetworkUtils.postGzip opens an HttpsURLConnection. */
    public static String getReportUrl() {
        return "https://report.example/stat/report";
    }

    /** May be null; no client is set unless a host sets one. */
    public ApiClient getApiClient() {
        return apiClient;
    }

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public void report(final ReportData data) {
        // Type 0, so ReportTaskRunner runs it rather than dropping it.
        ReportTaskRunner.post("report", new ReportEvent(0, 0) {
            @Override
            public void run() {
                String url = getReportUrl();
                String body = data.toString();
                data.onBeforeReport(body);
                int code = NetworkUtils.postGzip(url, body);
                data.onAfterReport(body);
                // Only HTTP 200 counts as success; any other code is dispatched as a failure.
                ReportDispatcher.getInstance().dispatchEvent(code, data.getEventId(), body, url, code == HttpURLConnection.HTTP_OK);
            }
        }, Thread.NORM_PRIORITY);
    }
}
