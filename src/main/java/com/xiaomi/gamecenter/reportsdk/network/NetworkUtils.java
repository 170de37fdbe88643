/*
 * Two blocking HTTP helpers. postGzip sends a gzip-compressed form body over HTTPS and returns the
 * status code. getUrlStatus issues a GET and returns the status code as text, or on failure the
 * stack trace with newlines removed. Each call opens its own connection and disconnects it in
 * finally.
 */
package com.xiaomi.gamecenter.reportsdk.network;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

public class NetworkUtils {

    public static int postGzip(String url, String content) {
        // Stays 0 when content is empty or any step throws, so 0 means no response status was
        // read.
        int ret = 0;
        HttpsURLConnection conn = null;

        try {
            URL requestUrl = new URL(url);
            // A non-HTTPS URL makes this cast throw ClassCastException, which is caught below, so
            // the method returns 0.
            conn = (HttpsURLConnection) requestUrl.openConnection();

            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("Content-Encoding", "gzip");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setRequestProperty("Connection", "close");
            conn.setUseCaches(false);
            conn.setReadTimeout(60 * 1000);
            conn.setConnectTimeout(60 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            if (!TextUtils.isEmpty(content)) {
                byte[ ]input = content.getBytes("utf-8");
                GZIPOutputStream out = new GZIPOutputStream(conn.getOutputStream());
                out.write(input);
                out.flush();
                // Closing finishes the gzip stream and writes its trailer; only then does
                // getResponseCode complete the request and read the status.
                out.close();
                ret = conn.getResponseCode();
            }
        } catch (Exception e) {
            Log.w("NetworkUtils", "postWithoutResbody: ", e);
        } finally {
            if (conn != null) {
                // Only a read response has an input stream to close; asking for it otherwise
                // would send the request after all. Closing can throw for error status codes;
                // that is only printed, and disconnect still runs.
                if (ret != 0) {
                    try {
                        conn.getInputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                conn.disconnect();
            }
        }

        return ret;
    }

    public static String getUrlStatus(String url) {
        HttpURLConnection conn = null;
        try {
            URL requestUrl = new URL(url);
            conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setReadTimeout(30 * 1000);
            conn.setConnectTimeout(30 * 1000);

            // Error statuses such as 404 are also returned as text, because getResponseCode
            // returns them instead of throwing.
            int statusCode = conn.getResponseCode();

            return String.valueOf(statusCode);

        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.flush();
            String trace = sw.toString();
            // Only "\n" is removed, so tabs and any "\r" in the trace remain in the returned text.
            return trace.replaceAll("\n", "");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
